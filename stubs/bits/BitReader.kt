// Stand-in for a bit reader: big-endian bits of a byte array.
package bits

/** Reads bits, most significant first, from the first [limit] bytes of [data]. */
class BitReader(@JvmField val data: ByteArray, private val limit: Int) {
  private var bit = 0

  /** Moves to bit [position]. */
  fun setPosition(position: Int) {
    bit = position
  }

  fun skipBits(count: Int) {
    bit += count
  }

  fun readBits(count: Int): Int {
    check(bit + count <= limit * 8)
    var value = 0
    repeat(count) {
      value = value shl 1 or (data[bit shr 3].toInt() shr (7 - (bit and 7)) and 1)
      bit++
    }
    return value
  }
}
