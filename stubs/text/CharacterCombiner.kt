// Stand-in for Flutter's dead-key combiner for key events.
package text

import android.view.KeyCharacterMap

class CharacterCombiner {
  /** The pending dead key's accent, 0 when none. */
  @JvmField
  var accent = 0

  /** A dead key is kept and returned bare; the next character is joined with it when they combine. */
  fun combine(codePoint: Int): Char? {
    // A second dead key replaces the first here. Flutter's combiner joins the two.
    if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
      accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
      return accent.toChar()
    }
    if (accent == 0) return codePoint.toChar()
    val joined = KeyCharacterMap.getDeadChar(accent, codePoint)
    accent = 0
    return (if (joined != 0) joined else codePoint).toChar()
  }
}
