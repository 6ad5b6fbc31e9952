// Stand-in for the key-event channel's reply chain: the framework's decoded reply, then the handled flag, then the callback.
package replies

import keys.KeyHandledCallback
import org.json.JSONObject

/** Kind 12 turns a reply {"handled": b} (null: not handled) into b for [target]; kind 1 gives b to the callback. */
class ReplyAdapter(@JvmField val target: Any?, @JvmField val kind: Int) {
  fun reply(value: Any?) {
    when (kind) {
      1 -> (target as KeyHandledCallback).onKeyEventHandled(value as Boolean)
      12 -> (target as ReplyAdapter).reply(value is JSONObject && value.optBoolean("handled"))
    }
  }
}
