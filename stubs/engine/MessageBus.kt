// Stand-in for the Flutter engine's binary messenger: routes each message to the handler registered under its channel name.
package engine

import channels.BinaryHandler
import java.nio.ByteBuffer
import replying.BinaryReply

class MessageBus {
  private val handlers = HashMap<String, BinaryHandler>()

  fun setHandler(channel: String, handler: BinaryHandler) {
    handlers[channel] = handler
  }

  /** Delivers [message] at once to the channel's handler; with none there, replies null. */
  fun send(channel: String, message: ByteBuffer?, reply: BinaryReply) {
    handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
  }
}
