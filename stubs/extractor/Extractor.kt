// Stand-in for the extractor API: an input read from given bytes, seek search results and the searcher hooks.
package extractor

import java.io.EOFException

/** Reads from [bytes]; [position] is the read offset. */
class ReadInput(private val bytes: ByteArray, @JvmField var position: Long) {
  @JvmField val length = bytes.size.toLong()

  /** Copies [count] bytes at [position] without moving it; at the end false if [allowEndOfInput], else EOFException. */
  fun peekFully(target: ByteArray, offset: Int, count: Int, allowEndOfInput: Boolean): Boolean {
    // Peeks here reread the same bytes, while ExoPlayer's peeks advance a peek position.
    if (position + count > length) {
      if (allowEndOfInput) return false
      throw EOFException()
    }
    System.arraycopy(bytes, position.toInt(), target, offset, count)
    return true
  }
}

/** [type] -1: target before the range (at [timestamp]); 0: seek to [offset]; -2: after it; -3: nothing found. */
class SearchResult(@JvmField val type: Int, @JvmField val timestamp: Long, @JvmField val offset: Long) {
  companion object {
    @JvmField val NOT_FOUND = SearchResult(-3, -9223372036854775807L, -1L)
  }
}

interface TimestampSearcher {
  fun searchForTimestamp(input: ReadInput, targetTimestamp: Long): SearchResult
  fun onSeekFinished()
}

/** Where extracted tracks go. */
interface OutputSink
