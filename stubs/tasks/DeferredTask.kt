// Stand-in for the camera's deferred tasks; [kind] picks the work.
package tasks

import futures.ResultCompleter

class DeferredTask(@JvmField val kind: Int, @JvmField val a: Any?, @JvmField val b: Any?) : Runnable {
  override fun run() {
    when (kind) {
      // Completes the completer b with the request a.
      11 -> (b as ResultCompleter?)?.set(a)
    }
  }
}
