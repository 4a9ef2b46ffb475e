// Stand-in for Firebase Auth, which Maven Central does not serve: one instance per app, with the
// app (a), the sign-in backend stand-in (e), the tenant id (i) and the signed-in user.
package com.google.firebase.auth

import authimpl.AuthUserRecord
import authmodel.AccessToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import standins.AuthBackend

class FirebaseAuth private constructor(@JvmField val a: FirebaseApp) {
    @JvmField
    val e = AuthBackend()

    @JvmField
    var i: String? = null

    var currentUser: AuthUserRecord? = null

    /** The user's ID token, a new one when [forceRefresh]. */
    fun i(user: AuthUserRecord, forceRefresh: Boolean): Task<AccessToken> = Tasks.forResult(e.token(user, forceRefresh))

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app.b) { FirebaseAuth(app) }
        }
    }
}
