/*
 * Reads the device's ANDROID_ID setting, and returns null when no application is given.
 */
package device

import android.app.Application
import android.provider.Settings

object DeviceInfo {
    fun identifierOf(app: Application?): String? =
        app?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
}
