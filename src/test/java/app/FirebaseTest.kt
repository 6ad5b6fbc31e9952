/*
 * Robolectric tests for Firebase bridge code. run starts a PluginTaskRunnable on its own thread,
 * waits for it, and returns the task of the TaskCompletionSource the runnable completes. Each test
 * can therefore read result or exception right away. They cover a messaging retry, task
 * forwarding, ID token caching, core app initialisation and callable functions.
 */
package app

import android.os.Bundle
import app.bridge.PluginAdapter
import app.dispatch.PluginTaskRunnable
import authimpl.AuthUserImpl
import callable.*
import calls.TaskCallable
import cloud.*
import com.google.android.gms.tasks.*
import com.google.firebase.auth.FirebaseAuth
import coreplugin.*
import functionsplugin.FunctionsBridge
import io.flutter.plugins.firebase.auth.*
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformApp

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
  private fun bg(r: Runnable) = Thread(r).let { it.start(); it.join() }
  private fun run(t: Any?, p: Any?, op: Int) =
    TaskCompletionSource<Any?>().also { bg(PluginTaskRunnable(t, p, it, op)) }.task

  @Test fun messagingRetry() {
    fun send(m: Boolean, r: Bundle): List<Any?> {
      val c = CompositeValue(MessagingService(m))
      val first = c.sendRequest(r) as Task<Any?>
      // then(first) either yields a task from a fresh attempt or hands first back; with the
      // service flag false the same task comes back.
      return listOf(first, PluginAdapter(0, c, r).then(first))
    }
    val req = Bundle().apply { putString("sender", "42") }
    // A request with sender 42 gets a token beginning "42:", while a request without a sender
    // fails with IOException.
    assertTrue((send(true, req)[1] as Task<Bundle>).result.getString("token")!!.startsWith("42:"))
    send(false, req).let { assertSame(it[0], it[1]) }
    assertTrue((send(true, Bundle())[1] as Task<*>).exception is IOException)
  }

  @Test fun taskForwarding() {
    fun fwd(c: TaskCallable) = run(c, TaskExecutors.direct, 10)
    // Opcode 10 forwards the callable's result or failed task. A thrown exception passes through
    // as it is, but a thrown Error becomes an IllegalStateException.
    assertEquals(7, fwd { Tasks.forResult(7) }.result)
    val e = IOException()
    assertSame(e, fwd { Tasks.forException<Any>(e) }.exception)
    assertSame(e, fwd { throw e }.exception)
    assertTrue(fwd { throw Error() }.exception is IllegalStateException)
  }

  @Test fun idToken() {
    val app = PlatformApp.initializeApp("auth", emptyMap())
    val got = ArrayList<Any?>()
    val cb = object : Result { override fun success(r: Any?) { got.add(r) }; override fun error(e: Throwable?) { got.add(e) } }
    val token = { f: Boolean? -> bg(PluginTaskRunnable(AuthApp("auth"), cb, f, 14)) }
    // Without a current user the call reports no-current-user. Then two calls with false give the
    // same token and true forces a new one, while null fails with code unknown.
    token(false)
    FirebaseAuth.getInstance(app).currentUser = AuthUserImpl("auth", "u1")
    listOf(false, false, true, null).forEach(token)
    val (t1, t2, t3) = got.subList(1, 4).map { (it as Map<*, *>)["token"] }
    assertEquals(t1, t2)
    assertNotEquals(t2, t3)
    assertEquals(listOf("no-current-user", "unknown"), listOf(got[0], got[4]).map { (it as FlutterError).code })
  }

  @Test fun appInitialisation() {
    FlutterFirebasePluginRegistry.registerPlugin("test") { mapOf("app" to it.name) }
    val app = PlatformApp.initializeApp("core", mapOf("projectId" to "p"))
    // Opcode 23 returns the app's name, its options, and each registered plugin's constants keyed
    // by plugin name. After app.delete the same call fails with IllegalStateException.
    val r = run(CorePluginBridge(), app, 23).result as InitializeResponse
    assertEquals(listOf("core", "p", mapOf("app" to "core")), listOf(r.name, r.options!!["projectId"], r.pluginConstants!!["test"]))
    app.delete()
    assertTrue(run(CorePluginBridge(), app, 23).exception is IllegalStateException)
  }

  @Test fun functionCall() {
    PlatformApp.initializeApp("fn", emptyMap())
    // The function sleeps for its argument in milliseconds and returns double it, so parameter 5
    // gives 10.
    FunctionsBackend.deployed["x2"] = { Thread.sleep(it as Long); it * 2 }
    fun call(vararg kv: Pair<String, Any?>) = run(FunctionsBridge(), mapOf("appName" to "fn", "limitedUseAppCheckToken" to false, "parameters" to 5L, *kv), 24)
    fun code(t: Task<*>) = (t.exception!!.cause as FunctionsException).code
    // A name with an origin sets the emulator address to port 5001, and a functionUri ending in x2
    // also returns 10.
    assertEquals(10L, call("functionName" to "x2", "functionUri" to "https://h/x", "origin" to "http://h:5001").result)
    assertEquals(5001, FunctionsBridge.getFunctions(mapOf("appName" to "fn")).emulatorAddress!!.port)
    assertEquals(10L, call("functionUri" to "https://h/x2").result)
    // With timeout 1 the sleeping function ends in DEADLINE_EXCEEDED, and an unknown name gives
    // NOT_FOUND. Without a name or URI the call fails with IllegalArgumentException, and a
    // malformed URI gives IOException.
    assertEquals("DEADLINE_EXCEEDED", code(call("functionName" to "x2", "timeout" to 1)))
    assertEquals("NOT_FOUND", code(call("functionName" to "nope")))
    assertTrue(call().exception is IllegalArgumentException)
    assertTrue(call("functionUri" to "bad").exception is IOException)
  }
}
