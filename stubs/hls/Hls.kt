// Stand-in for the HLS playlist layer: M3U8 text read into multivariant or media playlists, and the parser factory role.
package hls

import android.net.Uri
import datasource.SourceInputStream
import loading.StreamParser
import manifest.StreamFilterable
import java.io.IOException
import java.net.URI

interface PlaylistParserFactory {
  fun createParser(): StreamParser
  fun createParser(multivariantPlaylist: MultivariantPlaylist?, previousPlaylist: MediaPlaylist?): StreamParser
}

/** The variant streams listed by the playlist at [uri]. */
class MultivariantPlaylist(@JvmField val uri: Uri?, @JvmField val variants: List<Variant>) : StreamFilterable {
  class Variant(@JvmField val url: Uri, @JvmField val bandwidth: Int)

  /** Keeps the variants whose index is among [streamKeys]. */
  override fun copy(streamKeys: List<*>) = MultivariantPlaylist(uri, variants.filterIndexed { i, _ -> i in streamKeys })
}

/** The media segments listed by the playlist at [uri]. */
class MediaPlaylist(@JvmField val uri: Uri?, @JvmField val segments: List<Segment>) : StreamFilterable {
  class Segment(@JvmField val url: Uri, @JvmField val durationUs: Long)

  /** Stream keys don't filter a media playlist. */
  override fun copy(streamKeys: List<*>) = this
}

/**
 * Reads M3U8 text: each `#EXT-X-STREAM-INF:` (with BANDWIDTH) or `#EXTINF:<seconds>,` tag takes the next URI line,
 * resolved against the playlist's uri. Any variant makes a [MultivariantPlaylist], else a [MediaPlaylist].
 * [multivariantPlaylist] and [previousPlaylist] are the context a media playlist is loaded in.
 */
class PlaylistParser(
  @JvmField val multivariantPlaylist: MultivariantPlaylist?,
  @JvmField val previousPlaylist: MediaPlaylist?,
) : StreamParser {
  override fun parse(uri: Uri?, input: SourceInputStream?): Any? {
    val lines = input!!.bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.firstOrNull() != "#EXTM3U") throw IOException("Playlist does not start with #EXTM3U")
    val variants = ArrayList<MultivariantPlaylist.Variant>()
    val segments = ArrayList<MediaPlaylist.Segment>()
    var tag: String? = null
    for (line in lines) {
      if (line.startsWith("#")) {
        if (line.startsWith("#EXTINF:") || line.startsWith("#EXT-X-STREAM-INF:")) tag = line
        continue
      }
      val info = tag ?: continue
      tag = null
      val url = Uri.parse(if (uri == null) line else URI(uri.toString()).resolve(line).toString())
      if (info.startsWith("#EXTINF:")) {
        segments += MediaPlaylist.Segment(url, (info.substring(8).substringBefore(',').toDouble() * 1e6).toLong())
      } else {
        val bandwidth = Regex("[:,]BANDWIDTH=(\\d+)").find(info) ?: throw IOException("No BANDWIDTH in $info")
        variants += MultivariantPlaylist.Variant(url, bandwidth.groupValues[1].toInt())
      }
    }
    return if (variants.isEmpty()) MediaPlaylist(uri, segments) else MultivariantPlaylist(uri, variants)
  }
}
