// Stand-in for Firebase's task helpers: forwarding a task's outcome and the ID token message.
package common

import authmodel.TokenResult
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.CancellationException

/** Kind 18 completes [source] with the task's result or exception. */
class TaskForwarder(@JvmField val source: TaskCompletionSource<Any?>, @JvmField val kind: Int) : Continuation<Any?, Any?> {
  override fun then(task: Task<Any?>): Any? {
    when (kind) {
      18 -> if (task.isSuccessful) source.setResult(task.result) else source.setException(task.exception ?: CancellationException())
    }
    return null
  }
}

object TokenConverter {
  /** The token with its issue and expiry times in milliseconds. */
  @JvmStatic
  fun toTokenMessage(result: TokenResult): Map<String, Any?> = mapOf(
    "token" to result.token,
    "issuedAtTimestamp" to result.issuedAt * 1000,
    "expirationTimestamp" to result.expiresAt * 1000
  )
}
