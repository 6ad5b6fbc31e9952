// Stand-in for the camera library's futures: a listener and a settable future.
package futures

import java.util.concurrent.CompletableFuture

interface FutureListener {
  fun onSuccess(result: Any?)
  fun onFailure(error: Throwable?)
}

/** A future completed by hand with [set] or [setException]. */
class ResultCompleter : CompletableFuture<Any?>() {
  fun set(value: Any?) = complete(value)

  fun setException(error: Throwable) = completeExceptionally(error)
}
