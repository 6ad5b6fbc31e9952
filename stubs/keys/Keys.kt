// Stand-in for Flutter's key-event callback and key id pair.
package keys

fun interface KeyHandledCallback {
  fun onKeyEventHandled(handled: Boolean)
}

class KeyIdPair(@JvmField val physicalKey: Long, @JvmField val logicalKey: Long)
