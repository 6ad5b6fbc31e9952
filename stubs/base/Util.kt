// Stand-in for the camera library's logging and check helpers.
package base

import android.util.Log

object Util {
  fun logDebug(tag: String, message: String) {
    Log.d(tag, message)
  }

  fun checkNotNull(value: Any?, message: String) {
    if (value == null) throw NullPointerException(message)
  }
}
