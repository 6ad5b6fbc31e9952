// Stand-in for Firestore's client core: the client, its async queue, sync engine and backend link, queries and targets.
package firestorecore

import app.dispatch.PluginTaskRunnable
import assertions.Check
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.protobuf.Timestamp
import firestorelocal.LocalDocumentStore
import firestorelocal.LocalWriteResult
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import model.DocKey
import model.PathBase
import mutation.WriteOp
import platform.WriteTimestamp
import protos.ProtoValue

/** Runs the client's work in order on one daemon thread. */
class AsyncQueue {
  @JvmField val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

  fun enqueueAndForget(task: Runnable) = executor.execute(task)
}

class DatabaseClient(@JvmField val localStore: LocalDocumentStore) {
  @JvmField val asyncQueue = AsyncQueue()
  @JvmField val syncEngine = SyncEngine(localStore)

  fun verifyNotTerminated() = check(!asyncQueue.executor.isShutdown) { "The client has already been terminated" }

  /** Writes [mutations] as one batch (PluginTaskRunnable 7); the task ends with the backend's answer. */
  fun write(mutations: List<WriteOp>): Task<Void?> {
    // Unlike Firestore's client, this write skips the terminated check, so a shut-down queue
    // throws RejectedExecutionException.
    val done = TaskCompletionSource<Void?>()
    asyncQueue.enqueueAndForget(PluginTaskRunnable(this, mutations, done, 7))
    return done.task
  }
}

/** Work the client queues; kind 3 deletes every index. */
class ClientTask(@JvmField val client: DatabaseClient, @JvmField val kind: Int) : Runnable {
  override fun run() {
    when (kind) {
      3 -> client.localStore.run { persistence.runTransaction("Delete all indexes") { indexes.clear() } }
    }
  }
}

class SyncEngine(@JvmField val localStore: LocalDocumentStore) {
  /** Completions of written batches: user -> batch id -> TaskCompletionSource. */
  @JvmField val mutationCallbacks = HashMap<Any?, Any?>()
  @JvmField var currentUser: Any? = "anonymous"
  @JvmField val listeners = ArrayList<QueuedEventListener>()
  /** Gets each change set; by default hands it to every listener. */
  @JvmField val callback: EventListener? = EventListener { v, e -> for (l in listeners) l.onEvent(v, e) }
  @JvmField val remoteStore = RemoteStore()

  fun assertCallback(method: String) = Check.hardAssert("Trying to call %s before setting callback", callback != null, method)

  fun emitNewSnapsAndNotifyLocalStore(changes: Any?, remoteEvent: Any?) = callback!!.onEvent(changes, null)

  /** The backend link. */
  inner class RemoteStore {
    /** Sends the pending batches; the backend answers each, completing its task with null or its error. */
    @Suppress("UNCHECKED_CAST")
    fun fillWritePipeline() {
      val sent = localStore.persistence.runTransactionWithResult("Send batches") {
        LinkedHashMap(localStore.pendingBatches).also { localStore.pendingBatches.clear() }
      } as Map<Int, Exception?>
      val byId = mutationCallbacks[currentUser] as MutableMap<Any?, Any?>? ?: return
      for ((id, error) in sent) (byId.remove(id) as TaskCompletionSource<Any?>?)?.run {
        if (error == null) setResult(null) else setException(error)
      }
    }
  }
}

/**
 * Applies a batch of [mutations] (keys [keys]) at [time] as one write: all of them, or none when
 * one fails (the batch then carries that error to the backend). Kind 1 only.
 */
class LocalWriteCallable(
  @JvmField val store: LocalDocumentStore, @JvmField val keys: Set<*>, @JvmField val mutations: List<*>,
  @JvmField val time: WriteTimestamp, @JvmField val kind: Int,
) : Callable<Any?> {
  @Suppress("UNCHECKED_CAST")
  override fun call(): Any {
    val id = ++store.lastBatchId
    val at = Timestamp.newBuilder().setSeconds(time.seconds).setNanos(time.nanos).build()
    val docs = HashMap<DocKey, Map<String, ProtoValue>?>()
    for (k in keys) docs[k as DocKey] = store.documents[k]
    try {
      for (m in mutations as List<WriteOp>) docs[m.key] = m.apply(docs[m.key], at)
    } catch (e: FirebaseFirestoreException) {
      store.pendingBatches[id] = e
      return LocalWriteResult(id, emptyMap())
    }
    for ((k, v) in docs) if (v == null) store.documents.remove(k) else store.documents[k] = v
    store.pendingBatches[id] = null
    return LocalWriteResult(id, docs)
  }
}

/** A query's target: filters, ordering and bounds are kept as the bundle's JSON. */
class QueryTarget(
  @JvmField val path: PathBase, @JvmField val collectionGroup: String?, @JvmField val filters: Any?,
  @JvmField val orderBy: Any?, @JvmField val limit: Long, @JvmField val startAt: Any?, @JvmField val endAt: Any?,
)

class QuerySpec(
  @JvmField val path: PathBase, @JvmField val collectionGroup: String?, @JvmField val filters: Any?,
  @JvmField val orderBy: Any?, @JvmField val limit: Long, @JvmField val limitType: String,
  @JvmField val startAt: Any?, @JvmField val endAt: Any?,
) {
  companion object {
    /** Ordering by document key. */
    @JvmField val keyOrdering = FieldPath(listOf("__name__"))
  }
}

/** Hands each event to [listener] on [executor] (PluginTaskRunnable 5) unless muted by then. */
class QueuedEventListener(@JvmField val executor: Executor, @JvmField val listener: EventListener) : EventListener {
  @JvmField @Volatile var muted = false

  override fun onEvent(value: Any?, error: FirebaseFirestoreException?) = executor.execute(PluginTaskRunnable(this, value, error, 5))
}
