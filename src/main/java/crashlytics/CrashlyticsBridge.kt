/*
 * An explicit flag on the bridge decides crash collection. When there is no bridge or its flag is
 * null, the app's own answer is used.
 */
package crashlytics

import com.google.firebase.FirebaseApp

/** Crash collection: [collectionEnabled] when set, else the app's data-collection flag. */
class CrashlyticsBridge(var collectionEnabled: Boolean?) {
    companion object {
        fun isCollectionEnabled(bridge: CrashlyticsBridge?, app: FirebaseApp): Boolean =
            bridge?.collectionEnabled ?: app.k()
    }
}
