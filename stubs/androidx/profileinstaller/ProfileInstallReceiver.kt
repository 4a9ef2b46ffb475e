// Stand-in for AndroidX's ProfileInstaller receiver, which Maven Central does not serve. Its
// installer part is plain: it copies the app's baseline profile asset into the files dir and
// reports the outcome through DelegatingAdapter(this), which sets the result code.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import purchases.DelegatingAdapter
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class ProfileInstallReceiver : BroadcastReceiver() {
    /**
     * Runs the install for any intent, unlike AndroidX's receiver, which acts only on its own
     * profile actions.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val diagnostics = DelegatingAdapter(this)
        try {
            context.assets.open("dexopt/baseline.prof").use { profile ->
                File(context.filesDir, "profileinstaller/primary.prof").apply { parentFile?.mkdirs() }
                    .outputStream().use { profile.copyTo(it) }
            }
            diagnostics.onResult(null, 1)
        } catch (e: FileNotFoundException) {
            diagnostics.onResult(e, 6)
        } catch (e: IOException) {
            diagnostics.onResult(e, 7)
        }
    }
}
