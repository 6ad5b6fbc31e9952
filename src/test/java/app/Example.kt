/*
 * Prints rather than asserts. It sends JSON method calls to the platform and text-input channels
 * of a built MainActivity and prints the state each adapter stores. It then puts a framework-side
 * handler on flutter/keyevent and routes a key-down through it. Last, it writes and reads one
 * Firestore document on a background thread.
 */
package app

import android.view.KeyEvent
import app.dispatch.PluginTaskRunnable
import channels.JsonCallCodec
import channels.ValueHandler
import io.flutter.plugins.firebase.auth.NullableResult
import io.flutter.plugins.firebase.firestore.DocumentRequest
import io.flutter.plugins.firebase.firestore.FirestoreApp
import java.nio.ByteBuffer
import messaging.NamedChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command's example: plays the Flutter engine against MainActivity, then a plugin against Firestore. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val bus = activity.bus!!
    val codec = JsonCallCodec.INSTANCE
    fun call(channel: String, method: String, args: Any?) {
      // The reply callback prints the decoded reply whenever the bus invokes it.
      bus.send(channel, codec.encode(JSONObject().put("method", method).put("args", args))) { reply: ByteBuffer? ->
        println("$channel $method -> ${codec.decode(reply)}")
      }
    }
    call("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive")
    println("system UI mode: ${activity.platform!!.secondary}")
    call("flutter/textinput", "TextInput.setEditingState", JSONObject().put("text", "hello").put("selectionBase", 5)
      .put("selectionExtent", 5).put("composingBase", -1).put("composingExtent", -1))
    println("editing state: ${activity.textInput!!.secondary}")

    // Replying handled:true makes the key-event adapter report the key as handled.
    NamedChannel(bus, "flutter/keyevent", codec, null, 0).setHandler(ValueHandler { message, reply ->
      println("framework got key event: $message")
      reply.reply(JSONObject().put("handled", true))
    })
    activity.keyEvents!!.handleEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)) { println("key handled: $it") }

    val app = FirestoreApp("[DEFAULT]", "demo-project")
    val result = object : NullableResult {
      override fun success(result: Any?) = println("firestore ok: $result")
      override fun error(error: Throwable?) = println("firestore error: ${error?.message}")
    }
    // Opcode 17 writes the document and opcode 18 reads it back. Both run on one joined thread, so
    // they run in order and finish before the test returns.
    Thread {
      PluginTaskRunnable(app, DocumentRequest("users/ada", mapOf("name" to "Ada", "born" to 1815)), result, 17).run()
      PluginTaskRunnable(DocumentRequest("users/ada"), app, result, 18).run()
    }.apply { start(); join() }
  }
}
