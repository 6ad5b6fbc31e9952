// Stand-in for the FlutterFire Functions plugin: one functions client per app.
package functionsplugin

import callable.FunctionsClient
import platform.PlatformApp

class FunctionsBridge {
  companion object {
    private val clients = HashMap<PlatformApp, FunctionsClient>()

    /** The functions client of the app named by "appName". */
    @JvmStatic
    fun getFunctions(arguments: Map<String, Any?>) = synchronized(clients) {
      clients.getOrPut(PlatformApp.getInstance(arguments["appName"] as String)) { FunctionsClient() }
    }
  }
}
