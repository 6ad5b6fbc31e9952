// Stand-in for Firestore's debug logger.
package logs

import android.util.Log

object DebugLog {
  @JvmStatic
  fun warn(tag: String, format: String, vararg args: Any?) {
    Log.w(tag, String.format(format, *args))
  }
}
