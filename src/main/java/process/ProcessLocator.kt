/*
 * Finds the name of the current process by matching its pid among the running app processes. The
 * private constructor leaves one shared instance.
 */
package process

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import model.ProcessDetails

class ProcessLocator private constructor() {
    /** The process this code runs in, by its pid; the package name when the system lists none. */
    fun find(context: Context): ProcessDetails {
        val processes = context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
        // A missing service, a null process list or no matching pid all fall back to the package
        // name.
        return ProcessDetails(processes?.firstOrNull { it.pid == Process.myPid() }?.processName ?: context.packageName)
    }

    companion object {
        @JvmField
        val instance = ProcessLocator()
    }
}
