/*
 * Copies three Firebase options into a map for the host and describes what an initialized app
 * reports back. Every field of InitializeResponse stays null until it is set.
 */
package coreplugin

import com.google.firebase.FirebaseOptions
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

object CorePlugin {
    val registry = FlutterFirebasePluginRegistry

    fun optionsFrom(options: FirebaseOptions): Map<String, String?> =
        mapOf("apiKey" to options.apiKey, "appId" to options.appId, "projectId" to options.projectId)
}

/** What the host learns of an initialized app. */
class InitializeResponse {
    var name: String? = null
    var options: Map<String, String?>? = null
    var dataCollectionEnabled: Boolean? = null
    var pluginConstants: Map<String, Any?>? = null
}
