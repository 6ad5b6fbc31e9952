// Stand-in for Flutter's platform channel handler: applies SystemChrome calls through PluginAdapter's parsers.
package handlers

import app.bridge.PluginAdapter
import channels.CallHandler
import org.json.JSONArray
import org.json.JSONObject
import results.ReplyResult
import support.SharedHandler

/** Kind 9: answers the three SystemChrome calls; the parsed setting is kept in [adapter]'s secondary. */
class DelegatingHandler(@JvmField val adapter: PluginAdapter, @JvmField val kind: Int) : CallHandler {
  override fun onMethodCall(call: SharedHandler?, result: ReplyResult) {
    val args = call!!.first
    try {
      adapter.secondary = when (call.second) {
        "SystemChrome.setEnabledSystemUIOverlays" -> PluginAdapter.parseOverlayList(adapter, args as JSONArray)
        "SystemChrome.setEnabledSystemUIMode" -> PluginAdapter.parseSystemUiMode(adapter, args as String?)
        "SystemChrome.setSystemUIOverlayStyle" -> PluginAdapter.parseSystemUiOverlayStyle(adapter, args as JSONObject)
        else -> return result.notImplemented()
      }
    } catch (e: RuntimeException) {
      throw e
    } catch (e: Exception) {
      // An unknown name (NoSuchFieldException) or bad JSON.
      return result.error(null, "error", e.message)
    }
    result.success(null)
  }
}
