/*
 * Robolectric tests that send encoded method calls over the bus of a built MainActivity, then
 * check the replies and the adapters' stored state. The helpers encode a call, send it, and decode
 * whatever reply came back during the send. std appends a zero byte to the standard-codec method
 * name and skips the first reply byte before decoding. The tests also cover both codecs, key-event
 * handling, character combining and the platform parsers.
 */
package app

import android.content.Intent
import android.content.pm.*
import android.view.*
import app.bridge.PluginAdapter
import app.dispatch.PluginTaskRunnable
import channels.*
import embedding.KeyboardRouter
import io.flutter.plugins.imagepicker.RouterHolder
import java.nio.ByteBuffer
import keyboard.EmbedderKeyResponder
import keys.KeyIdPair
import messaging.NamedChannel
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import platform.*
import text.CharacterCombiner

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
  private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val J = JsonCallCodec.INSTANCE
  private val S = StandardCallCodec.INSTANCE

  /**
   * The result comes only from a reply callback invoked before send returns; a later reply, or
   * none, makes this return null.
   */
  private fun send(ch: String, msg: ByteBuffer?): ByteBuffer? {
    var r: ByteBuffer? = null
    a.bus!!.send(ch, msg) { r = it }
    return r
  }

  private fun json(ch: String, m: String, args: Any?) = J.decode(send(ch, J.encode(JSONObject().put("method", m).put("args", args))))?.toString()

  private fun std(m: String, ch: String = "flutter/keyboard") = send(ch, ByteBuffer.wrap(S.encode(m).array() + 0))?.let { it.get(); S.decode(it) }

  private fun responder() = ((a.keyboard!!.secondary as RouterHolder).value as KeyboardRouter).responders[0] as EmbedderKeyResponder

  private fun handled(action: Int = 0): Boolean? {
    var h: Boolean? = null
    // Action 0 with key code 29 is a key-down of KEYCODE_A; h holds whether the framework side
    // reported the event handled.
    a.keyEvents!!.handleEvent(KeyEvent(action, 29)) { h = it }
    return h
  }

  @Test fun messageRouting() {
    // With no handler on flutter/keyevent the event is unhandled, and a handler that throws gives
    // the same false.
    assertEquals(false, handled())
    NamedChannel(a.bus, "flutter/keyevent", J, null, 0).setHandler(ValueHandler { _, _ -> throw IllegalStateException() })
    assertEquals(false, handled())
    // Passing a string where the overlay style expects an object produces an error reply that
    // names ClassCastException.
    val err = json("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", "x")!!
    assertTrue("ClassCastException" in err)
  }

  @Test fun codecs() {
    // The round trip must keep the Int 1 and the Long 2 apart, keep the booleans and the null, and
    // carry a string whose UTF-8 form is 400 bytes.
    val v = mapOf("a" to listOf(1, 2L, 1.5, true, false, null, "é".repeat(200)))
    assertEquals(v, S.decode(S.encode(v)))
    assertEquals("[1, 7, 1, 99, 0, 0]", S.encodeErrorEnvelope("c", null, null).array().contentToString())
  }

  @Test fun platformChannel() {
    val p = "flutter/platform"
    val m = "SystemChrome.setEnabledSystemUIMode"
    // A known mode replies [null] and stores UiMode.IMMERSIVE in the platform adapter. An unknown
    // name gets an error triple, and an unknown method gets a null reply.
    assertEquals("[null]", json(p, m, "SystemUiMode.immersive"))
    assertEquals(UiMode.IMMERSIVE, a.platform!!.secondary)
    assertEquals("[\"error\",\"No such SystemUiMode: x\",null]", json(p, m, "x"))
    assertNull(json(p, "SystemChrome.other", null))
  }

  @Test fun textInput() {
    val s = mapOf("text" to "hi", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1)
    // The adapter stores the editing state as a map equal to the sent JSON fields.
    assertEquals("[null]", json("flutter/textinput", "TextInput.setEditingState", JSONObject(s)))
    assertEquals(s, a.textInput!!.secondary)
  }

  @Test fun processText() {
    // The shadow package manager offers one text-processing activity, and queryTextActions maps
    // its activity name to its label.
    Shadows.shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { name = "app.Tr" }; nonLocalizedLabel = "Tr" })
    assertEquals(mapOf("app.Tr" to "Tr"), std("ProcessText.queryTextActions", "flutter/processtext"))
  }

  @Test fun keyEvents() {
    var sent: JSONObject? = null
    // The handler replies handled:true, so the key-down counts as handled and the framework
    // receives type keydown with character a. Action 2 comes back unhandled.
    NamedChannel(a.bus, "flutter/keyevent", J, null, 0).setHandler(ValueHandler { m, r -> sent = m as JSONObject; r.reply(JSONObject("{handled:true}")) })
    assertEquals(true, handled())
    assertEquals("keydown a", sent!!["type"].toString() + " " + sent!!["character"])
    assertEquals(false, handled(2))
    val c = CharacterCombiner()
    // A combining accent followed by 'e' combines into é.
    c.combine(KeyCharacterMap.COMBINING_ACCENT or 0xB4)
    assertEquals('é', c.combine('e'.code))
  }

  @Test fun keyboardState() {
    // Key code 29 with scan code 30 shows up in getKeyboardState as the entry 30 to 29.
    responder().handleEvent(KeyEvent(0, 0, 0, 29, 0, 0, 0, 30)) {}
    assertEquals(mapOf(30L to 29L), std("getKeyboardState"))
    // Unknown methods reply null, and a channel whose RouterHolder has a null router answers
    // getKeyboardState with an empty map.
    assertNull(std("other"))
    NamedChannel(a.bus, "none", S, null, 22).setHandler(PluginAdapter(RouterHolder(null, 0)))
    assertEquals("{}", std("getKeyboardState", "none").toString())
  }

  @Test fun keySynthesis() {
    val r = responder()
    r.synthesizeEvent(true, 31, 30, 0)
    // After a synthesized event and opcode 12 with KeyIdPair(31, 30) and a key-up of 30, the
    // keyboard state is empty.
    PluginTaskRunnable(r, KeyIdPair(31, 30), KeyEvent(1, 30), 12).run()
    assertEquals("{}", std("getKeyboardState").toString())
  }

  @Test fun kind24() {
    val h = io.grpc.okhttp.internal.ChannelHolder(null, 0)
    // A ChannelHolder built from null and 0 holds a RouterHolder of kind 8 whose value equals a
    // PluginAdapter built from null and the holder itself.
    assertEquals(listOf(PluginAdapter(null, h), 8), (h.value as RouterHolder).run { listOf(value, kind) })
  }

  @Test fun parseBranches() {
    val p = a.platform!!
    // A null mode parses as EDGE_TO_EDGE, and the null status-bar colour and absent navigation-bar
    // colour both stay null. The overlay list keeps the array's order, which here is the enum
    // order reversed.
    assertEquals(UiMode.EDGE_TO_EDGE, PluginAdapter.parseSystemUiMode(p, null))
    val s = PluginAdapter.parseSystemUiOverlayStyle(p, JSONObject("{statusBarIconBrightness:'Brightness.dark',statusBarColor:null}"))
    assertEquals(listOf(IconBrightness.DARK, null, null), listOf(s.statusBarIconBrightness, s.statusBarColor, s.systemNavigationBarColor))
    val l = JSONArray("['SystemUiOverlay.bottom','SystemUiOverlay.top']")
    assertEquals(OverlayKind.entries.reversed(), PluginAdapter.parseOverlayList(p, l))
  }
}
