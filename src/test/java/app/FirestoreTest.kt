/*
 * Robolectric tests for the Firestore plugin. Each test instance names its app after
 * System.nanoTime, so documents never carry over between tests. run executes a PluginTaskRunnable
 * on a joined thread and returns a Rec holding the success value or FlutterError. tcs calls the
 * client directly and returns a task, and load feeds a bundle string to opcode 6 and returns its
 * LoadBundleTask.
 */
package app

import app.bridge.PluginAdapter
import app.dispatch.PluginTaskRunnable
import bundle.BundleStreamReader
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.*
import com.google.protobuf.ByteString
import firestorecore.*
import firestorelocal.*
import io.flutter.plugins.firebase.auth.*
import io.flutter.plugins.firebase.firestore.*
import io.flutter.plugins.firebase.firestore.WriteRequest.Type.*
import mutation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protos.*
import timestamps.TimestampValue

@RunWith(RobolectricTestRunner::class)
class FirestoreTest {
  class Rec : Result, NullableResult {
    /**
     * ok starts at 0, so assertNull(ok) proves success was called with null rather than never
     * called.
     */
    var ok: Any? = 0
    var err: FlutterError? = null
    override fun success(result: Any?) { ok = result }
    override fun error(error: Throwable?) { err = error as FlutterError }
  }

  private val app = FirestoreApp("${System.nanoTime()}", "p")
  private val fs = FirestorePlugin.getFirestore(app)
  private fun run(t: Any?, p: Any?, op: Int) = Rec().also { Thread(PluginTaskRunnable(t, p, it, op)).apply { start(); join() } }
  private fun set(path: String, m: Map<*, *>, o: DocumentOption = DocumentOption(null, null)) = run(app, DocumentRequest(path, m, o), 17)
  private fun data(path: String, ts: String? = null) = (run(DocumentRequest(path, serverTimestampBehavior = ts), app, 18).ok as Map<*, *>)["data"]
  private fun tcs(p: Any?, op: Int) = TaskCompletionSource<Any?>().also { PluginTaskRunnable(fs.client(), p, it, op).run() }.task
  /**
   * Prefixes a JSON element with its character length, so "{}" becomes "2{}".
   */
  private fun el(j: String) = "${j.length}$j"
  private fun load(b: String) = LoadBundleTask().also { PluginTaskRunnable(fs.client(), BundleStreamReader(b.byteInputStream()), it, 6).run() }
  private val root = "projects/p/databases/(default)/documents"
  /**
   * The bundle holds metadata, a named query q on collection c with limit 3 and limit type LAST,
   * and one document c/x with n = 5.
   */
  private val bundle = el("""{"metadata":{"id":"b","createTime":"2024-01-01T00:00:00Z","totalDocuments":1,"totalBytes":9}}""") +
    el("""{"namedQuery":{"name":"q","bundledQuery":{"parent":"$root","structuredQuery":{"from":[{"collectionId":"c"}],"limit":3},"limitType":"LAST"}}}""") +
    el("""{"documentMetadata":{"name":"$root/c/x"}}""") +
    el("""{"document":{"name":"$root/c/x","fields":{"n":{"integerValue":"5"}}}}""")

  @Test fun values() {
    set("c/d", mapOf("n" to null, "b" to true, "i" to 5, "d" to 1.5, "s" to "x", "a" to listOf(1, "a"), "m" to mapOf("k" to 2),
      "t" to TimestampValue(7, 9L), "y" to Blob(ByteString.copyFromUtf8("z")), "r" to FirestorePlugin.getFirestore(FirestoreApp(app.appName, "q", "db2")).document("c/o"),
      "g" to GeoPoint(1.0, 2.0), "v" to VectorValue(doubleArrayOf(0.5)), "st" to FieldValue.serverTimestamp()))
    // With estimate, the pending server timestamp reads back as a TimestampValue. Ints come back
    // as Long, inside lists and maps too, and the reference built from database db2 reads back
    // bound to fs.
    val d = data("c/d", "estimate") as Map<*, *>
    assertEquals(listOf(null, true, 5L, 1.5, "x", listOf(1L, "a"), mapOf("k" to 2L)), "n b i d s a m".split(" ").map { d[it] })
    assertEquals(listOf(9L, "z", fs, 2.0, 0.5, true), listOf((d["t"] as TimestampValue).seconds, (d["y"] as Blob).bytes.toStringUtf8(),
      (d["r"] as DocumentReference).firestore, (d["g"] as GeoPoint).longitude, (d["v"] as VectorValue).values[0], d["st"] is TimestampValue))
  }

  @Test fun serverTimestampsAndBadReference() {
    set("c/t", mapOf("t" to 5))
    // Opcode 21 updates t with a server timestamp; reading with previous shows the old 5, while
    // the default read shows null.
    run(app, DocumentRequest("c/t", mapOf("t" to FieldValue.serverTimestamp())), 21)
    assertEquals(mapOf("t" to 5L), data("c/t", "previous"))
    assertEquals(mapOf("t" to null), data("c/t"))
    // Converting a reference value of c/x throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { PluginAdapter(3, fs, null).convertValue(ProtoValue(ValueKind.REFERENCE_VALUE, "c/x")) }
  }

  @Test fun documents() {
    set("c/x", mapOf("a" to 1, "m" to mapOf("k" to 1, "j" to 2)))
    set("c/x", mapOf("b" to 2), DocumentOption(true, null))
    set("c/x", mapOf("m" to mapOf("k" to 3), "c" to 9), DocumentOption(null, listOf(listOf("m", "k"))))
    run(app, DocumentRequest("c/x", mapOf("m.j" to 4, FieldPath.fromDotSeparatedPath("a") to 0)), 21)
    // Merge kept a and added b, the m.k field mask set only m.k = 3 and dropped c, then the update
    // set m.j = 4 and a = 0.
    assertEquals(mapOf("a" to 0L, "b" to 2L, "m" to mapOf("k" to 3L, "j" to 4L)), data("c/x"))
    // Opcode 16 deletes and succeeds with null, after which the read has no data. Updating the
    // missing document fails not-found, and an empty map or an Int key also gives an error.
    assertNull(run(app, DocumentRequest("c/x"), 16).ok)
    assertNull(data("c/x"))
    assertEquals("not-found", run(app, DocumentRequest("c/x", mapOf("a" to 1)), 21).err!!.code)
    listOf(mapOf<Any, Any>(), mapOf(1 to 1)).forEach { assertNotNull(run(app, DocumentRequest("c/x", it), 21).err) }
  }

  @Test fun batchAllOrNone() {
    set("c/u", mapOf("a" to 1))
    // The three writes commit together: c/s is set, and c/u is updated and then deleted. In the
    // next batch, the update of the deleted c/u fails not-found, so c/n is not written either.
    assertNull(run(app, listOf(WriteRequest(SET, "c/s", mapOf("a" to 2)), WriteRequest(UPDATE, "c/u", mapOf("a" to 3)), WriteRequest(DELETE, "c/u")), 19).err)
    assertEquals(listOf(mapOf("a" to 2L), null), listOf("c/s", "c/u").map { data(it) })
    assertEquals("not-found", run(app, listOf(WriteRequest(SET, "c/n", mapOf("a" to 1)), WriteRequest(UPDATE, "c/u", mapOf("a" to 1))), 19).err!!.code)
    assertNull(data("c/n"))
  }

  @Test fun indexConfig() {
    // Opcode 15 parses the index JSON, splitting a.b into a two-segment FieldPath; malformed JSON
    // gives an error.
    assertNull(run(app, """{"indexes":[{"collectionGroup":"c","fields":[{"fieldPath":"a.b"}]}]}""", 15).ok)
    assertEquals(listOf("c" to listOf(FieldPath(listOf("a", "b")))), fs.client().localStore.indexes)
    assertNotNull(run(app, "{", 15).err)
  }

  @Test fun cacheIndexManager() {
    // Only this app has a persistent cache. The delete runs on the async queue, so the test waits
    // for an empty task on that executor before checking. For the app without one, opcode 20 still
    // succeeds and no index manager exists.
    val pApp = FirestoreApp(app.appName, "p", "pc", FirebaseFirestore.Settings(false, PersistentCacheSettings()))
    val c = FirestorePlugin.getFirestore(pApp).client()
    c.localStore.indexes += "c" to listOf()
    assertNull(run(pApp, CacheIndexRequest.ENABLE_INDEX_AUTO_CREATION, 20).ok)
    run(pApp, CacheIndexRequest.DELETE_ALL_INDEXES, 20)
    c.asyncQueue.executor.submit {}.get()
    assertTrue(c.localStore.autoIndexing && c.localStore.indexes.isEmpty())
    assertNull(run(app, CacheIndexRequest.ENABLE_INDEX_AUTO_CREATION, 20).ok)
    assertNull(fs.persistentCacheIndexManager)
  }

  @Test fun listenerUnlessMuted() {
    val seen = ArrayList<Map<*, *>>()
    // The listener runs events inline; once muted, the second write adds nothing, so the one event
    // seen is keyed by the document key.
    val l = QueuedEventListener({ it.run() }, EventListener { v, _ -> seen += v as Map<*, *> })
    fs.client().syncEngine.listeners += l
    set("c/l", mapOf("a" to 1))
    l.muted = true
    set("c/l", mapOf("a" to 2))
    assertEquals(listOf(fs.document("c/l").key), seen.map { it.keys.single() })
  }

  @Test fun bundle() {
    val t = load(bundle)
    // One load reports progress at 0, 1 and 1 documents. Loading the same bundle again reports a
    // single progress entry, and a bundle of only {} fails with INVALID_ARGUMENT.
    assertEquals(listOf(0, 1, 1), t.progress.map { it.documentsLoaded })
    assertEquals(LoadBundleTaskProgress.TaskState.SUCCESS, t.task.result.taskState)
    assertEquals(mapOf("n" to 5L), data("c/x"))
    assertEquals(1, load(bundle).progress.size)
    assertEquals(FirebaseFirestoreException.Code.INVALID_ARGUMENT, (load(el("{}")).task.exception as FirebaseFirestoreException).code)
  }

  @Test fun localWrite() {
    val w = fs.document("c/w").key
    // Opcode 7 applies the patch, and the document then appears in the local store.
    assertTrue(tcs(listOf(PatchOp(w, mapOf(), null, WriteCondition.NONE, listOf())), 7).isSuccessful && w in fs.client().localStore.documents)
  }

  @Test fun namedQuery() {
    load(bundle)
    // After the bundle load, opcode 8 finds q with path c, limit 3 and LAST; an unknown name gives
    // null.
    val q = tcs("q", 8).result as QuerySpec
    assertEquals(listOf("c", 3L, "LAST"), listOf(q.path.toString(), q.limit, q.limitType))
    assertNull(tcs("none", 8).result)
  }

  @Test fun targets() {
    val store = LocalDocumentStore()
    // Each allocation on the same store gets the next target id, 2 and then 4, and the second
    // target's data is cached under 4.
    val holders = List(2) { AllocationHolder().also { h -> PluginTaskRunnable(store, h, null, 9).run() } }
    assertEquals(listOf(2, 4), holders.map { it.targetId })
    assertSame(holders[1].targetData, store.targetCache[4])
  }
}
