// Stand-in for a runnable posted to a handler: kind 2 delivers a loaded typeface to its font callback.
package cloud

import android.graphics.Typeface
import fontrequests.FontCallback

/** [kind] picks the work; 2 hands [second] (a Typeface) to [first] (a FontCallback). */
class PostedRunnable(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
  override fun run() {
    when (kind) {
      2 -> (first as FontCallback).onTypefaceRetrieved(second as Typeface?)
    }
  }
}
