// Stand-in for the Flutter Firebase core plugin registry, which Maven Central does not serve:
// collects each registered plugin's constants for an app.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

object FlutterFirebasePluginRegistry {
    private val plugins = LinkedHashMap<String, (FirebaseApp) -> Map<String, Any?>>()

    @JvmStatic
    fun registerPlugin(channelName: String, constants: (FirebaseApp) -> Map<String, Any?>) = synchronized(plugins) {
        plugins[channelName] = constants
    }

    @JvmStatic
    fun getPluginConstantsForFirebaseApp(app: FirebaseApp): Task<Map<String, Any?>> =
        Tasks.forResult(synchronized(plugins) { plugins.mapValues { it.value(app) } })
}
