// Stand-in for the Cloud Functions client and backend: calls run the functions deployed by name.
package callable

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import functions.CallOptions
import functions.CallResult
import java.net.URL
import net.EmulatorAddress

/** An app's functions client; [emulatorAddress] is the emulator a call's origin names. */
class FunctionsClient {
  @JvmField var emulatorAddress: EmulatorAddress? = null
}

/** Stand-in for the Functions backend: the functions deployed on it, by name. */
object FunctionsBackend {
  @JvmField val deployed = HashMap<String, (Any?) -> Any?>()
}

/** A backend failure with its status [code]. */
class FunctionsException(@JvmField val code: String, message: String) : Exception(message)

/** The function [name] (or the last path segment of a function URL), called with [options]. */
class CallableReference(@JvmField val client: FunctionsClient, @JvmField val name: String, @JvmField val options: CallOptions) {
  constructor(client: FunctionsClient, url: URL, options: CallOptions) : this(client, url.path.substringAfterLast('/'), options)

  /** Runs the function on [data]; it fails NOT_FOUND if not deployed, DEADLINE_EXCEEDED if it overruns the timeout. */
  fun call(data: Any?): Task<CallResult> {
    val function = FunctionsBackend.deployed[name] ?: return Tasks.forException(FunctionsException("NOT_FOUND", "No function $name"))
    val start = System.nanoTime()
    val result = function(data)
    // Checked after return; the real client aborts its HTTPS call at the timeout.
    if (System.nanoTime() - start > options.timeUnit.toNanos(options.timeout)) {
      return Tasks.forException(FunctionsException("DEADLINE_EXCEEDED", "$name timed out"))
    }
    return Tasks.forResult(CallResult(result))
  }
}
