// Stand-in for Flutter's channel codecs and handler interfaces: JSON and standard binary encoding of calls and values.
package channels

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import replying.BinaryReply
import results.ReplyResult
import support.SharedHandler

fun interface BinaryHandler {
  fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

fun interface CallHandler {
  fun onMethodCall(call: SharedHandler?, result: ReplyResult)
}

/** Handles a decoded message; [reply] (a kind-19 SharedHandler) sends the answer back. */
fun interface ValueHandler {
  fun handleMessage(message: Any?, reply: SharedHandler)
}

interface ValueCodec {
  fun encode(value: Any?): ByteBuffer?
  fun decode(message: ByteBuffer?): Any?
}

/** Method codec: a call decodes to SharedHandler(args, method); replies are success or error envelopes. */
interface CallCodec {
  fun decodeCall(message: ByteBuffer?): SharedHandler
  fun encodeSuccess(result: Any?): ByteBuffer?
  fun encodeErrorEnvelope(code: String?, message: String?, details: Any?): ByteBuffer?

  /** What a throwing handler answers: code "error", its message, the stack trace as details. */
  fun encodeError(message: String?, stackTrace: String?) = encodeErrorEnvelope("error", message, stackTrace)
}

/** JSON text in UTF-8. A call is {"method", "args"}; success is [result], error [code, message, details]. */
class JsonCallCodec private constructor() : CallCodec, ValueCodec {
  override fun encode(value: Any?): ByteBuffer? {
    if (value == null) return null
    val s = JSONArray().put(JSONObject.wrap(value)).toString()
    return ByteBuffer.wrap(s.substring(1, s.length - 1).toByteArray())
  }

  override fun decode(message: ByteBuffer?): Any? =
    if (message == null) null else JSONTokener(String(ByteArray(message.remaining()).also { message.get(it) })).nextValue()

  override fun decodeCall(message: ByteBuffer?): SharedHandler {
    val call = decode(message) as JSONObject
    val args = call.opt("args")
    return SharedHandler(if (args === JSONObject.NULL) null else args, call.getString("method"), 0, false)
  }

  override fun encodeSuccess(result: Any?) = encode(JSONArray().put(JSONObject.wrap(result)))

  override fun encodeErrorEnvelope(code: String?, message: String?, details: Any?) =
    encode(JSONArray().put(code).put(message).put(JSONObject.wrap(details)))

  companion object {
    @JvmField
    val INSTANCE = JsonCallCodec()
  }
}

/**
 * Flutter's standard binary encoding (little-endian): null 0, true 1, false 2, int 3, long 4,
 * double 6 (8-aligned), string 7, list 12, map 13; sizes take 1, 3 or 5 bytes. A call is the method
 * name then the arguments; success is byte 0 then the value, error byte 1 then code, message, details.
 */
class StandardCallCodec private constructor() : CallCodec, ValueCodec {
  override fun encode(value: Any?): ByteBuffer = envelope(-1, value)

  override fun decode(message: ByteBuffer?): Any? = if (message == null) null else read(message.order(ByteOrder.LITTLE_ENDIAN))

  override fun decodeCall(message: ByteBuffer?): SharedHandler {
    val b = message!!.order(ByteOrder.LITTLE_ENDIAN)
    val method = read(b)
    return SharedHandler(read(b), method, 0, false)
  }

  override fun encodeSuccess(result: Any?) = envelope(0, result)

  override fun encodeErrorEnvelope(code: String?, message: String?, details: Any?) = envelope(1, code, message, details)

  /** Writes the tag byte (none when negative) and the values. */
  private fun envelope(tag: Int, vararg values: Any?): ByteBuffer {
    val out = ByteArrayOutputStream()
    if (tag >= 0) out.write(tag)
    for (v in values) write(out, v)
    return ByteBuffer.wrap(out.toByteArray())
  }

  private fun write(out: ByteArrayOutputStream, v: Any?) {
    when (v) {
      null -> out.write(0)
      true -> out.write(1)
      false -> out.write(2)
      is Int -> { out.write(3); le(out, v.toLong(), 4) }
      is Long -> { out.write(4); le(out, v, 8) }
      is Double -> {
        out.write(6)
        while (out.size() % 8 != 0) out.write(0)
        le(out, v.toRawBits(), 8)
      }
      is String -> { out.write(7); val bytes = v.toByteArray(); size(out, bytes.size); out.write(bytes) }
      is List<*> -> { out.write(12); size(out, v.size); for (x in v) write(out, x) }
      is Map<*, *> -> { out.write(13); size(out, v.size); for ((k, x) in v) { write(out, k); write(out, x) } }
      else -> throw IllegalArgumentException("Unsupported value: " + v)
    }
  }

  private fun le(out: ByteArrayOutputStream, v: Long, n: Int) {
    for (i in 0 until n) out.write((v shr 8 * i).toInt())
  }

  private fun size(out: ByteArrayOutputStream, n: Int) {
    when {
      n < 254 -> out.write(n)
      n <= 0xffff -> { out.write(254); le(out, n.toLong(), 2) }
      else -> { out.write(255); le(out, n.toLong(), 4) }
    }
  }

  private fun size(b: ByteBuffer) = when (val n = b.get().toInt() and 255) {
    254 -> b.short.toInt() and 0xffff
    255 -> b.int
    else -> n
  }

  private fun read(b: ByteBuffer): Any? = when (val type = b.get().toInt()) {
    0 -> null
    1 -> true
    2 -> false
    3 -> b.int
    4 -> b.long
    6 -> { b.position((b.position() + 7) / 8 * 8); b.double }
    7 -> String(ByteArray(size(b)).also { b.get(it) })
    12 -> ArrayList<Any?>().apply { repeat(size(b)) { add(read(b)) } }
    13 -> HashMap<Any?, Any?>().apply { repeat(size(b)) { put(read(b), read(b)) } }
    else -> throw IllegalArgumentException("Message corrupted, type " + type)
  }

  companion object {
    @JvmField
    val INSTANCE = StandardCallCodec()
  }
}
