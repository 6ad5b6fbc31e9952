// Stand-in for the engine messenger's reply to one binary message.
package replying

import java.nio.ByteBuffer

fun interface BinaryReply {
  fun reply(reply: ByteBuffer?)
}
