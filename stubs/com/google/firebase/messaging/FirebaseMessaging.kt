// Stand-in for Firebase Cloud Messaging, which Maven Central does not serve: keeps the auto-init
// flag (set with i, read through e.c()).
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    @JvmField
    val e = AutoInit()

    fun i(enabled: Boolean) {
        e.enabled = enabled
    }

    class AutoInit {
        @Volatile
        var enabled = true

        fun c() = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
