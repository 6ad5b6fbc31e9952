// Stand-in for MPEG program/transport stream parts: start-code peeks, pack clock parsing, section readers, the extractor's PID table.
package ts

import extractor.OutputSink
import media.ScanBuffer
import media.TimeAdjuster
import tracks.TrackIds

object PackBytes {
  /** The four bytes at [offset] as a big-endian int. */
  fun peekInt(data: ByteArray, offset: Int) = (0..3).fold(0) { value, i -> value shl 8 or (data[offset + i].toInt() and 255) }
}

object ScrParser {
  /**
   * The 33-bit system clock reference of an MPEG-2 pack header, whose six SCR bytes ('01', 3 bits, marker, 15 bits,
   * marker, 15 bits, marker, 9-bit extension, marker) start at the buffer's position, which stays put. Gives
   * -9223372036854775807 when fewer than six bytes remain or the prefix or a marker bit is wrong.
   */
  fun readScr(buffer: ScanBuffer): Long {
    // Six bytes are enough here. ExoPlayer's PsDurationReader reads nine and also checks the
    // mux-rate marker bits.
    if (buffer.bytesLeft() < 6) return -9223372036854775807L
    val b = LongArray(6) { buffer.data[buffer.position + it].toLong() and 255 }
    if (b[0] and 0xC4 != 0x44L || b[2] and 4 == 0L || b[4] and 4 == 0L || b[5] and 1 == 0L) return -9223372036854775807L
    return (b[0] and 0x38 shl 27) or (b[0] and 3 shl 28) or (b[1] shl 20) or (b[2] and 0xF8 shl 12) or
      (b[2] and 3 shl 13) or (b[3] shl 5) or (b[4] shr 3)
  }
}

/** Reads the complete sections of one PID. */
interface SectionReader {
  fun setUp(timeAdjuster: TimeAdjuster?, output: OutputSink?, idGenerator: TrackIds?)
  fun consume(data: ScanBuffer)
}

/** Holds the reader that the sections of one PID go to. */
class SectionBuffer(@JvmField val reader: Any?)

/** [payloadReaders] maps PID to reader; in [mode] 2 the association table (PID 0) keeps being read. */
class TransportStreamExtractor(@JvmField val mode: Int) {
  @JvmField val payloadReaders = HashMap<Int, Any>()
  @JvmField var remainingPmts = 0
}
