// Stand-in for Flutter's key responders: the interface and the embedder responder that tracks pressed keys.
package keyboard

import android.view.KeyEvent
import keys.KeyHandledCallback

interface KeyResponder {
  fun handleEvent(event: KeyEvent, callback: KeyHandledCallback)
}

class EmbedderKeyResponder : KeyResponder {
  /** Pressed keys, physical to logical. */
  @JvmField
  val pressedKeys = HashMap<Long, Long>()

  /** Tracks the key (scan code as physical, key code as logical) and reports it not handled. */
  override fun handleEvent(event: KeyEvent, callback: KeyHandledCallback) {
    synthesizeEvent(event.action == KeyEvent.ACTION_DOWN, event.scanCode.toLong(), event.keyCode.toLong(), event.eventTime)
    // This always reports not handled. Flutter's embedder responder reports the engine's answer.
    callback.onKeyEventHandled(false)
  }

  fun synthesizeEvent(down: Boolean, physicalKey: Long, logicalKey: Long, time: Long) {
    if (down) pressedKeys[physicalKey] = logicalKey else pressedKeys.remove(physicalKey)
  }
}
