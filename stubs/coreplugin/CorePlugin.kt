// Stand-in for the FlutterFire core plugin's side of app initialisation.
package coreplugin

class CorePluginBridge {
  companion object {
    /** The options message: each field Flutter reads, null where the app has no value. */
    @JvmStatic
    fun toOptionsMessage(options: Map<String, String>) =
      listOf("apiKey", "appId", "messagingSenderId", "projectId", "storageBucket").associateWith { options[it] }
  }
}

/** What initialising an app answers to Flutter. */
class InitializeResponse {
  @JvmField var name: String? = null
  @JvmField var options: Map<String, String?>? = null
  @JvmField var dataCollectionEnabled: Boolean? = null
  @JvmField var pluginConstants: Map<String, Any?>? = null
}
