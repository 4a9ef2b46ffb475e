// Stand-in for Firebase's FirebaseApp, which Maven Central does not serve: named apps with their
// options, a data-collection flag, and deletion. Field and method names are the ones the project calls.
package com.google.firebase

class FirebaseOptions(val apiKey: String, val appId: String, val projectId: String?)

class FirebaseApp private constructor(@JvmField val b: String, @JvmField val c_3: FirebaseOptions) {
    var deleted = false
    var dataCollectionEnabled = true

    /** Fails for a deleted app. */
    fun a() = check(!deleted) { "FirebaseApp was deleted" }

    fun k(): Boolean {
        a()
        return dataCollectionEnabled
    }

    companion object {
        const val DEFAULT_NAME = "[DEFAULT]"
        private val apps = HashMap<String, FirebaseApp>()

        @JvmStatic
        fun initializeApp(options: FirebaseOptions, name: String = DEFAULT_NAME): FirebaseApp = synchronized(apps) {
            check(apps[name]?.deleted != false) { "FirebaseApp name $name already exists" }
            FirebaseApp(name, options).also { apps[name] = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = getInstance(DEFAULT_NAME)

        @JvmStatic
        fun getInstance(name: String): FirebaseApp =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
