// Stand-in for the FlutterFire plugin registry: the plugins that give constants for each app.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import platform.PlatformApp

object FlutterFirebasePluginRegistry {
  private val plugins = HashMap<String, (PlatformApp) -> Map<String, Any?>>()

  /** Registers [plugin] under its channel name. */
  @JvmStatic
  fun registerPlugin(channel: String, plugin: (PlatformApp) -> Map<String, Any?>) {
    synchronized(plugins) { plugins[channel] = plugin }
  }

  /** Each registered plugin's constants for [app], by channel name. */
  @JvmStatic
  fun getPluginConstantsForFirebaseApp(app: PlatformApp): Task<Map<String, Any?>> =
    Tasks.forResult(synchronized(plugins) { plugins.mapValues { it.value(app) } })
}
