// Stand-in for Flutter's text-input channel handler: keeps the editing state the framework sets.
package io.flutter.plugins.googlemaps

import app.bridge.PluginAdapter
import channels.CallHandler
import org.json.JSONException
import org.json.JSONObject
import results.ReplyResult
import support.SharedHandler

/** Kind 5: TextInput.setEditingState keeps the state map in [adapter]'s secondary. */
class TextInputHandler(@JvmField val adapter: PluginAdapter, @JvmField val kind: Int) : CallHandler {
  override fun onMethodCall(call: SharedHandler?, result: ReplyResult) {
    // Unlike Flutter's handler, other TextInput methods such as show and hide reply not
    // implemented.
    if (call!!.second != "TextInput.setEditingState") return result.notImplemented()
    try {
      val s = call.first as JSONObject
      adapter.secondary = PluginAdapter.buildTextEditingState(
        s.getString("text"), s.getInt("selectionBase"), s.getInt("selectionExtent"),
        s.getInt("composingBase"), s.getInt("composingExtent")
      )
    } catch (e: JSONException) {
      return result.error(null, "error", e.message)
    }
    result.success(null)
  }
}
