// Stand-in for Flutter's named method and message channels over the engine's messenger.
package messaging

import app.bridge.PluginAdapter
import channels.ValueCodec
import engine.MessageBus
import replies.ReplyAdapter
import replying.BinaryReply

/** Kind 22 is a method channel (CallHandler, CallCodec); other kinds are message channels (ValueHandler, ValueCodec). */
class NamedChannel(
  @JvmField val messenger: MessageBus?, @JvmField val name: String, @JvmField val codec: Any, taskQueue: Any?,
  @JvmField val kind: Int
) {
  /** Registers on the bus an adapter with [handler] as primary and this channel as secondary. */
  fun setHandler(handler: Any?) = messenger!!.setHandler(name, PluginAdapter(if (kind == 22) 23 else 22, handler, this))

  /** Encodes [message], sends it, and hands the decoded reply to [reply]. */
  fun send(message: Any?, reply: ReplyAdapter) {
    val c = codec as ValueCodec
    messenger!!.send(name, c.encode(message), BinaryReply { reply.reply(c.decode(it)) })
  }
}
