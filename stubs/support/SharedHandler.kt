// Stand-in for Flutter's message reply and method call holders, and a flow over a fixed list of values.
package support

import app.bridge.PluginAdapter
import channels.ValueCodec
import flows.ValueCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import messaging.NamedChannel
import replying.BinaryReply

/**
 * Kind 19 is a message-channel reply (first the PluginAdapter, second the BinaryReply); other kinds
 * hold a pair: a method call (arguments, method name) or the values of a flow in [first].
 */
class SharedHandler(@JvmField var first: Any?, @JvmField var second: Any?, @JvmField val kind: Int, flag: Boolean) {
  /** Encodes [value] with the channel's codec and replies. */
  fun reply(value: Any?) =
    (second as BinaryReply).reply((((first as PluginAdapter).secondary as NamedChannel).codec as ValueCodec).encode(value))

  /** Emits each value in order; a suspension marker is returned at once. */
  fun collect(collector: ValueCollector?, continuation: Continuation<*>?): Any? {
    for (value in first as Iterable<*>) {
      val outcome = collector!!.emit(value, continuation)
      if (outcome === COROUTINE_SUSPENDED) return outcome
    }
    return Unit
  }
}
