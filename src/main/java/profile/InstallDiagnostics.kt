/*
 * Declares callbacks for a profile install's result and for compressed profiles.
 */
package profile

import java.io.Serializable

/** Hears how a profile install went. */
interface InstallDiagnostics {
    fun onResult(data: Serializable?, code: Int)

    fun onCompressedProfile()
}
