// Stand-in for a (value, kind) holder; kind 4 is Flutter's process-text channel handler.
package io.grpc.okhttp.internal

import android.content.Intent
import app.bridge.PluginAdapter
import channels.CallHandler
import results.ReplyResult
import support.SharedHandler

class ChannelHolder(@JvmField var value: Any?, @JvmField val kind: Int) : CallHandler {
  /**
   * Kind 4 ([value] the process-text adapter): ProcessText.queryTextActions answers each activity that
   * handles ACTION_PROCESS_TEXT for text/plain, by class name, with its label.
   */
  override fun onMethodCall(call: SharedHandler?, result: ReplyResult) {
    // Flutter's handler also serves ProcessText.processTextAction. Here it replies not
    // implemented.
    if (call!!.second != "ProcessText.queryTextActions") return result.notImplemented()
    val pm = (value as PluginAdapter).primary as android.content.pm.PackageManager
    val actions = HashMap<String, String>()
    for (info in pm.queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)) {
      actions[info.activityInfo.name] = info.loadLabel(pm).toString()
    }
    result.success(actions)
  }
}
