// Stand-in for media utilities: a big-endian scan buffer, 90 kHz clock conversion and the empty byte array.
package media

object MediaUtil {
  @JvmField val EMPTY_BYTES = ByteArray(0)
}

/** Turns 90 kHz clock ticks into microseconds. */
class TimeAdjuster {
  fun adjustTimestamp(ticks: Long) = ticks * 100 / 9
}

/** Bytes of [data] read big-endian from [position] up to [limit]. */
class ScanBuffer {
  @JvmField var data = MediaUtil.EMPTY_BYTES
  @JvmField var position = 0
  @JvmField var limit = 0

  /** Rewinds to hold [size] bytes, reusing the array when it is big enough. */
  fun reset(size: Int) = wrap(if (data.size < size) ByteArray(size) else data, size)

  fun wrap(bytes: ByteArray, size: Int) {
    data = bytes
    position = 0
    limit = size
  }

  fun bytesLeft() = limit - position

  fun setPosition(newPosition: Int) {
    // There is no range check here. ExoPlayer's ParsableByteArray rejects positions outside 0 to
    // limit.
    position = newPosition
  }

  fun skipBytes(count: Int) {
    position += count
  }

  fun readUnsignedByte() = data[position++].toInt() and 255

  fun readUnsignedShort() = readUnsignedByte() shl 8 or readUnsignedByte()

  fun readBytes(target: ByteArray, offset: Int, count: Int) {
    System.arraycopy(data, position, target, offset, count)
    position += count
  }
}
