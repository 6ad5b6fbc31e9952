// Stand-in for the camera's deferred tasks; [kind] picks the work.
package tasks

import futures.ResultCompleter

class DeferredTask(@JvmField val kind: Int, @JvmField val request: Any?, @JvmField val completer: Any?) : Runnable {
  override fun run() {
    when (kind) {
      // Completes the completer with the request.
      11 -> (completer as ResultCompleter?)?.set(request)
    }
  }
}
