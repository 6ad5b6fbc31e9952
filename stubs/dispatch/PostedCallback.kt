// Stand-in for a callback runnable posted to a handler: kind 3 reports a font request's failure code.
package dispatch

import fontrequests.FontCallback

/** [kind] picks the work; 3 tells [callback] (a FontCallback) the request failed with [code]. */
class PostedCallback(@JvmField val callback: Any?, @JvmField val code: Int, @JvmField val kind: Int) : Runnable {
  override fun run() {
    when (kind) {
      3 -> (callback as FontCallback).onTypefaceRequestFailed(code)
    }
  }
}
