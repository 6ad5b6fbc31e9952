/*
 * Robolectric tests that each build a PluginAdapter or PluginTaskRunnable through a different
 * constructor and check the state or callbacks it leaves behind. The fields, records, arrays and
 * loopers they read are set up inside each test, so no test depends on another's run.
 */
package app

import android.content.Intent
import android.content.pm.*
import android.graphics.Typeface
import android.net.Uri
import android.os.*
import android.widget.FrameLayout
import anim.HolderInfo
import app.bridge.PluginAdapter
import app.dispatch.*
import collection.*
import flows.ValueCollector
import fontrequests.FontCallback
import fonts.TypefaceResult
import fragments.*
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import recycler.*
import support.*

@RunWith(RobolectricTestRunner::class)
class AndroidSupportTest {
  private val ctx = RuntimeEnvironment.getApplication()

  @Test fun crossProcessLock() {
    fun lock() = PluginAdapter.acquireCrossProcessLock(ctx)
    val held = lock()!!
    // While the first lock is held, a second acquire returns null; after releaseLock a fresh
    // acquire succeeds again and reports kind 4.
    assertNull(lock())
    held.releaseLock()
    assertEquals(4, lock()!!.kind)
  }

  @Test fun stringResources() = PluginAdapter(ctx, 9).run {
    assertEquals("demo-project", getString("project_id"))
    assertNull(getString("none"))
  }

  @Test fun itemRecords() {
    val a = PluginAdapter(16)
    val h = ItemHolder()
    val i = HolderInfo()
    a.putCallback(h, i)
    val r = (a.primary as ArrayMapLite).valueAt(0) as InfoRecord
    // 13 is binary 1101 and the result 12 is 1100, so clearVisibleFlag clears only the lowest bit.
    r.flags = 13
    a.clearVisibleFlag(h)
    assertEquals(12, r.flags)
    // takeCallback with flag 4 gives null here, while flag 8 hands back the stored HolderInfo. The
    // record then goes back to the pool, because InfoRecord.obtain returns that same instance.
    assertNull(a.takeCallback(h, 4))
    assertSame(i, a.takeCallback(h, 8))
    assertSame(r, InfoRecord.obtain())
    (a.secondary as LongKeyArray).put(7L, h)
    a.putCallback(h, i)
    a.removeItem(h)
    // removeItem drops the holder from the long-keyed secondary array as well as from the records,
    // so the later take finds nothing.
    assertEquals(0, (a.secondary as LongKeyArray).size())
    assertNull(a.takeCallback(h, 8))
  }

  @Test fun spanLookup() {
    val spans = intArrayOf(2, 5, 7).mapTo(ArrayList(), ::FullSpanEntry)
    val a = PluginAdapter(0, false).apply { primary = IntArray(8) { it }; secondary = spans }
    // Inserting 6 at position 3 moves the values at 3..7 to 9..13 and fills 3..8 with -1. The
    // spans at 5 and 7 become 11 and 13, and the one at 2 stays.
    a.insertPositions(3, 6)
    // Deleting 2 at position 10 drops the values 4 and 5 and pulls 6 and 7 back to 10 and 11. The
    // span at 11 lay inside the deleted range and is removed, while the span at 13 moves to 11.
    a.deletePositions(10, 2)
    assertEquals(listOf(0, 1, 2, -1, -1, -1, -1, -1, -1, 3, 6, 7, -1), (a.primary as IntArray).take(13))
    assertEquals(listOf(2, 11), spans.map { it.position })
  }

  @Test fun fontResults() {
    val got = ArrayList<Any?>()
    val main = Looper.getMainLooper()
    val a = PluginAdapter(0, object : FontCallback {
      override fun onTypefaceRetrieved(t: Typeface?) { got.add(t) }
      override fun onTypefaceRequestFailed(r: Int) { got.add(r) }
    }, Handler(main))
    a.dispatchResult(TypefaceResult(Typeface.DEFAULT, 0))
    a.dispatchResult(TypefaceResult(null, -3))
    // Results are posted through a Handler on the main looper, so the callback sees nothing until
    // the looper is idled. A null typeface with code -3 arrives through onTypefaceRequestFailed.
    Shadows.shadowOf(main).idle()
    assertEquals(listOf(Typeface.DEFAULT, -3), got)
  }

  private fun loadFont() = PluginSupport().also {
    val pool = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    PluginTaskRunnable(DefaultFontLoader(ctx), it, pool, 0).run()
    // awaitTermination is true only once the pool has been shut down, so every load path, success
    // or failure, must shut the pool down within five seconds.
    assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS))
  }

  @Test fun emojiFontLoading() {
    assertEquals("EmojiCompat font provider not available on this device.", loadFont().failure!!.message)
    val p = ProviderInfo().apply { authority = "f"; applicationInfo = ApplicationInfo().apply { flags = 1 } }
    Shadows.shadowOf(ctx.packageManager)
      .addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = p })
    assertNotNull(loadFont().failure)
    Shadows.shadowOf(ctx.contentResolver).registerInputStream(Uri.parse("content://f/emoji-font"), byteArrayOf(7).inputStream())
    assertEquals(7, loadFont().font!!.get(0).toInt())
  }

  @Test fun fragmentEffectEnd() {
    val g = FrameLayout(ctx)
    val v = FrameLayout(ctx)
    g.addView(v)
    // startViewTransition keeps the view as a transitioning child, so removeView leaves v.parent
    // set; running opcode 1 must detach it and complete the operation.
    g.startViewTransition(v)
    g.removeView(v)
    val op = SpecialEffectOperation()
    PluginTaskRunnable(g, v, AnimationEffect(AnimationEffect.Info(op)), 1).run()
    assertNull(v.parent)
    assertTrue(op.isComplete)
  }

  @Test fun distinctValues() {
    val seen = ArrayList<Any?>()
    val sink = object : ValueCollector {
      override fun emit(v: Any?, c: kotlin.coroutines.Continuation<*>?) =
        if (seen.add(v) && v == 0) kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED else null
    }
    fun flow(vararg v: Any?) = PluginAdapter(0, SharedHandler(v.toList(), null, 0, false), { x: Any?, y: Any? -> x == y })
    // Adjacent equal values are dropped: null, null, 2, 2, null emits null, 2, null and the
    // collect ends with Unit. The second flow emits 1 and 0, suspends on 0, and never emits 3.
    assertSame(Unit, flow(null, null, 2, 2, null).collect(sink, null))
    assertSame(kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED, flow(1, 0, 3).collect(sink, null))
    assertEquals(listOf(null, 2, null, 1, 0), seen)
  }
}
