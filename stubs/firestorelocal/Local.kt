// Stand-in for Firestore's local store and its backend in memory: documents, batches, bundles, named queries, targets, indexes.
package firestorelocal

import bundle.BundleInfo
import bundle.NamedQueryEntry
import com.google.firebase.firestore.FieldPath
import firestorecore.QueryTarget
import java.util.concurrent.Callable
import model.DocKey
import protos.ProtoValue

class LocalDocumentStore {
  @JvmField val documents = HashMap<DocKey, Map<String, ProtoValue>>()
  /** Written batches awaiting the backend, each with the error it answers (null: acknowledged). */
  @JvmField val pendingBatches = LinkedHashMap<Int, Exception?>()
  @JvmField var lastBatchId = 0
  @JvmField val bundles = HashMap<String, BundleInfo>()
  @JvmField val namedQueries = HashMap<String?, NamedQueryEntry>()
  @JvmField val targetCache = TargetCache()
  @JvmField val targetIdGenerator = TargetIdGenerator()
  /** Configured indexes: collection group and field paths. */
  @JvmField val indexes = ArrayList<Pair<String, List<FieldPath>>>()
  @JvmField var autoIndexing = false
  @JvmField val persistence = Persistence()
}

/** Runs store work as transactions, one at a time; each one is a new sequence number. */
class Persistence {
  private var sequenceNumber = 0L

  @Synchronized
  fun runTransactionWithResult(name: String, work: Callable<*>): Any? {
    sequenceNumber++
    return work.call()
  }

  fun runTransaction(name: String, work: Runnable) = runTransactionWithResult(name) { work.run() }

  fun referenceDelegate() = this

  @Synchronized
  fun currentSequenceNumber() = sequenceNumber
}

/** Targets by id. */
class TargetCache : HashMap<Int, TargetEntry>() {
  fun addTargetData(t: TargetEntry) {
    put(t.targetId, t)
  }
}

class TargetIdGenerator {
  @JvmField var nextId = 2
}

class AllocationHolder {
  @JvmField var targetId = 0
  @JvmField var targetData: TargetEntry? = null
}

enum class TargetPurpose { LISTEN }

class TargetEntry(@JvmField val target: QueryTarget?, @JvmField val targetId: Int, @JvmField val sequenceNumber: Long, @JvmField val purpose: TargetPurpose)

/** [documents]: each changed key with its new fields (null: deleted). */
class LocalWriteResult(@JvmField val batchId: Int, @JvmField val documents: Map<DocKey, Map<String, ProtoValue>?>)
