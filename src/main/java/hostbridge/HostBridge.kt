/*
 * Resolves a host handle to its Firebase app and that app's signed-in user. Also declares the
 * callbacks through which the host receives results and flags.
 */
package hostbridge

import authimpl.AuthUserRecord
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

/** The host's handle on a Firebase app, by name. */
class AppHandle(val appName: String)

/**
 * FirebaseApp.getInstance throws when no app of that name has been initialized, and currentUser is
 * null when nobody is signed in.
 */
object UserLookup {
    /** The signed-in user of the handle's app, or of the default app when there is no handle. */
    fun currentUser(handle: AppHandle?): AuthUserRecord? =
        FirebaseAuth.getInstance(FirebaseApp.getInstance(handle?.appName ?: FirebaseApp.DEFAULT_NAME)).currentUser
}

/** The host's callback for one call. */
interface ResultCallback {
    fun success(result: Any?)

    fun error(error: Any?)
}

/** The host's callback for a flag. */
fun interface ValueCallback {
    fun accept(value: Boolean)
}
