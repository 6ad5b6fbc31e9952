// Stand-in for Play services' messaging service and its client, which doubles as a system UI style.
package cloud

import android.os.Bundle
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.concurrent.Executor
import platform.IconBrightness

/**
 * Either a system UI style (each null part is left as it is) or, through the second constructor,
 * the messaging client of a [MessagingService].
 */
class CompositeValue(
  @JvmField val statusBarColor: Int?,
  @JvmField val statusBarIconBrightness: IconBrightness?,
  @JvmField val systemStatusBarContrastEnforced: Boolean?,
  @JvmField val systemNavigationBarColor: Int?,
  @JvmField val systemNavigationBarIconBrightness: IconBrightness?,
  @JvmField val systemNavigationBarDividerColor: Int?,
  @JvmField val systemNavigationBarContrastEnforced: Boolean?
) {
  private var service: MessagingService? = null
  private var viaMessenger = false

  constructor(service: MessagingService) : this(null, null, null, null, null, null, null) {
    this.service = service
  }

  /** Asks the service; once it answers "google.messenger", later requests go over its messenger. */
  fun sendRequest(request: Bundle?): Task<Bundle> {
    val answer = service!!.answer(request!!, viaMessenger)
    if (answer.containsKey("google.messenger")) viaMessenger = true
    return Tasks.forResult(answer)
  }
}

/** Stand-in for Play services' messaging service; with [messenger] it first moves clients to its messenger. */
class MessagingService(@JvmField val messenger: Boolean) {
  /** A token for the request's "sender" and its other extras, or an "error" when no sender is given. */
  fun answer(request: Bundle, viaMessenger: Boolean) = Bundle().apply {
    val sender = request.getString("sender")
    when {
      messenger && !viaMessenger -> putBoolean("google.messenger", true)
      sender == null -> putString("error", "MISSING_SENDER")
      else -> putString("token", sender + ":" +
        request.keySet().sorted().joinToString { it + "=" + request.getString(it) }.hashCode().toString(16))
    }
  }
}

object BundleContinuations {
  /** Fails with the answer's "error", else passes the answer on. */
  @JvmField
  val unwrap = SuccessContinuation<Bundle, Bundle> { b ->
    if (b!!.containsKey("error")) Tasks.forException(IOException(b.getString("error"))) else Tasks.forResult(b)
  }
}

object TaskExecutors {
  /** Runs each command at once on the calling thread. */
  @JvmField
  val direct = Executor { it.run() }
}
