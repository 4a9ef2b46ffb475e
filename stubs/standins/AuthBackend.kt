// Stand-in for the sign-in (auth) backend, which can't be reached here: keeps the action codes it
// is asked to apply and issues ID tokens per user.
package standins

import auth.CodeSettings
import authimpl.AuthUserRecord
import authmodel.AccessToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class AuthBackend {
    val appliedCodes = ArrayList<Triple<FirebaseApp, CodeSettings?, String?>>()
    private val tokens = HashMap<String, AccessToken>()
    private var issued = 0

    /** Applies an action code for the app. */
    fun zza(app: FirebaseApp, settings: CodeSettings?, code: String?): Task<Void?> {
        appliedCodes += Triple(app, settings, code)
        return Tasks.forResult(null)
    }

    /** The user's current token; a new one when [forceRefresh] or when none was issued yet. */
    @Synchronized
    fun token(user: AuthUserRecord, forceRefresh: Boolean): AccessToken {
        tokens[user.uid]?.takeIf { !forceRefresh }?.let { return it }
        return AccessToken("${user.uid}.${++issued}", System.currentTimeMillis() + 3_600_000).also { tokens[user.uid] = it }
    }
}
