// Stand-in for the default HLS parser factory.
package playlists

import hls.PlaylistParser

class DefaultParserFactory {
  /** The parser for a first playlist, loaded without context. */
  fun createPlaylistParser() = PlaylistParser(null, null)
}
