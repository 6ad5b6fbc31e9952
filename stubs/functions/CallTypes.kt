// Stand-in for a function call's options and result.
package functions

import java.util.concurrent.TimeUnit
import platform.CallableOptions

/** [timeout] in [timeUnit] bounds how long the function may run. */
class CallOptions(@JvmField val callableOptions: CallableOptions) {
  /**
   * Firebase's default is 70 seconds.
   */
  @JvmField var timeout = 60L
  @JvmField var timeUnit = TimeUnit.SECONDS
}

class CallResult(@JvmField val data: Any?)
