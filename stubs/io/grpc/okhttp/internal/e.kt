// Stand-in for a (b, kind) holder; kind 4 is Flutter's process-text channel handler.
package io.grpc.okhttp.internal

import android.content.Intent
import app.bridge.PluginAdapter
import channels.CallHandler
import results.ReplyResult
import support.SharedHandler

class e(@JvmField var b: Any?, @JvmField val kind: Int) : CallHandler {
  /**
   * Kind 4 ([b] the process-text adapter): ProcessText.queryTextActions answers each activity that
   * handles ACTION_PROCESS_TEXT for text/plain, by class name, with its label.
   */
  override fun onMethodCall(call: SharedHandler?, result: ReplyResult) {
    if (call!!.second != "ProcessText.queryTextActions") return result.notImplemented()
    val pm = (b as PluginAdapter).primary as android.content.pm.PackageManager
    val actions = HashMap<String, String>()
    for (info in pm.queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)) {
      actions[info.activityInfo.name] = info.loadLabel(pm).toString()
    }
    result.success(actions)
  }
}
