// Stand-in for a method channel's result: encodes the handler's answer with the channel's codec and replies.
package results

import app.bridge.PluginAdapter
import channels.CallCodec
import messaging.NamedChannel
import replying.BinaryReply

/** Kind 2: [adapter]'s secondary is the channel whose codec encodes the envelopes. */
class ReplyResult(@JvmField val kind: Int, @JvmField val adapter: PluginAdapter, @JvmField val reply: BinaryReply) {
  private val codec get() = (adapter.secondary as NamedChannel).codec as CallCodec

  fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

  fun error(details: Any?, code: String?, message: String?) = reply.reply(codec.encodeErrorEnvelope(code, message, details))

  fun notImplemented() = reply.reply(null)
}
