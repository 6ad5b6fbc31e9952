/*
 * Builds a MessageBus in onCreate and wires PluginAdapter instances to it, keeping each in a
 * public field so tests can reach the bus and the adapters' state. The key-event adapter wraps a
 * JSON channel named flutter/keyevent. The keyboard adapter wraps a KeyboardRouter with a single
 * EmbedderKeyResponder and is set as the handler of flutter/keyboard, which uses the standard
 * codec.
 */
package app

import android.app.Activity
import android.os.Bundle
import app.bridge.PluginAdapter
import channels.JsonCallCodec
import channels.StandardCallCodec
import embedding.KeyboardRouter
import engine.MessageBus
import keyboard.EmbedderKeyResponder
import keyboard.KeyResponder
import messaging.NamedChannel

/** The start: creates the engine stand-in and sets the app's channels going. */
class MainActivity : Activity() {
  /**
   * Every field stays null until onCreate runs, so callers must use an activity that has been
   * created.
   */
  @JvmField var bus: MessageBus? = null
  @JvmField var platform: PluginAdapter? = null
  @JvmField var textInput: PluginAdapter? = null
  @JvmField var processText: PluginAdapter? = null
  @JvmField var keyEvents: PluginAdapter? = null
  @JvmField var keyboard: PluginAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val bus = MessageBus()
    this.bus = bus
    platform = PluginAdapter(bus, 0)
    textInput = PluginAdapter(bus, 21)
    processText = PluginAdapter(bus, packageManager)
    keyEvents = PluginAdapter(io.grpc.okhttp.internal.ChannelHolder(NamedChannel(bus, "flutter/keyevent", JsonCallCodec.INSTANCE, null, 0), 0))
    val router = KeyboardRouter(arrayOf<KeyResponder?>(EmbedderKeyResponder()))
    keyboard = PluginAdapter(io.flutter.plugins.imagepicker.RouterHolder(router, 0))
    // Setting the handler is what makes flutter/keyboard answer; ChannelsTest sends
    // getKeyboardState here and reads back the responder's pressed-key map.
    NamedChannel(bus, "flutter/keyboard", StandardCallCodec.INSTANCE, null, 22).setHandler(keyboard)
  }
}
