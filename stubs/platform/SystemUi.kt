// Stand-in for Flutter's system UI settings: overlays, modes and icon brightness by their framework names.
package platform

enum class OverlayKind(val value: String) {
  TOP_OVERLAYS("SystemUiOverlay.top"), BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

  companion object {
    @JvmStatic
    fun fromValue(v: String?) = entries.firstOrNull { it.value == v } ?: throw NoSuchFieldException("No such SystemUiOverlay: " + v)
  }
}

enum class UiMode(val value: String) {
  LEAN_BACK("SystemUiMode.leanBack"), IMMERSIVE("SystemUiMode.immersive"),
  IMMERSIVE_STICKY("SystemUiMode.immersiveSticky"), EDGE_TO_EDGE("SystemUiMode.edgeToEdge");

  companion object {
    /** Null gives null (no mode); an unknown name throws. */
    @JvmStatic
    fun fromValue(v: String?) =
      if (v == null) null else entries.firstOrNull { it.value == v } ?: throw NoSuchFieldException("No such SystemUiMode: " + v)
  }
}

enum class IconBrightness(val value: String) {
  LIGHT("Brightness.light"), DARK("Brightness.dark");

  companion object {
    @JvmStatic
    fun fromValue(v: String?) = entries.firstOrNull { it.value == v } ?: throw NoSuchFieldException("No such Brightness: " + v)
  }
}
