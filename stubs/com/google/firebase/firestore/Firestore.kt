// Stand-in for the Firestore client's public API over the in-memory store of firestorelocal.
@file:Suppress("DEPRECATION")

package com.google.firebase.firestore

import app.bridge.PluginAdapter
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import clients.ClientProvider
import firestorecore.DatabaseClient
import indexing.CacheIndexManager
import model.DatabaseKey
import model.DocKey
import model.PathBase
import mutation.*
import org.json.JSONObject
import protos.ProtoValue
import protos.ValueKind.*
import timestamps.TimestampValue

class Blob(@JvmField val bytes: ByteString)
class GeoPoint(@JvmField val latitude: Double, @JvmField val longitude: Double)
class VectorValue(@JvmField val values: DoubleArray)
class PersistentCacheSettings
enum class Source { DEFAULT, SERVER, CACHE }

fun interface EventListener {
  fun onEvent(value: Any?, error: FirebaseFirestoreException?)
}

/** The sentinel a plugin map holds where the write's server timestamp goes. */
object FieldValue {
  @JvmStatic
  fun serverTimestamp(): Any = this
}

class FirebaseFirestoreException(message: String, @JvmField val code: Code, cause: Throwable? = null) : Exception(message, cause) {
  enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}

/** A field's path from the document root. */
data class FieldPath(@JvmField val segments: List<String>) {
  /**
   * Any dotted string is split here; Firestore rejects empty segments such as in "a..b".
   */
  companion object {
    /** The path of a dotted name: "a.b" is field b of map a. */
    @JvmStatic
    fun fromDotSeparatedPath(dotted: String) = FieldPath(dotted.split('.'))
  }
}

/** [OVERWRITE], [MERGE_ALL_FIELDS] that merges every given field, or [mergeFieldPaths] that merges the named fields. */
class SetOptions(@JvmField val merge: Boolean, @JvmField val fieldMask: List<FieldPath>?) {
  companion object {
    @JvmField val OVERWRITE = SetOptions(false, null)
    @JvmField val MERGE_ALL_FIELDS = SetOptions(true, null)
    @JvmStatic
    fun mergeFieldPaths(fields: List<FieldPath>) = SetOptions(true, fields)
  }
}

/** One Firestore per app and database (see io.flutter.plugins.firebase.firestore.FirestorePlugin). */
class FirebaseFirestore(@JvmField val databaseId: DatabaseKey, @JvmField val settings: Settings) {
  /** Whether persistence is enabled, and the cache settings, if any. */
  class Settings(@JvmField val persistenceEnabled: Boolean, @JvmField val cacheSettings: Any?)

  @JvmField val clientProvider = ClientProvider()
  @JvmField var persistentCacheIndexManager: CacheIndexManager? = null
  @JvmField val userDataReader = UserDataReader(this)

  fun client(): DatabaseClient {
    clientProvider.ensureConfigured()
    return clientProvider.client!!
  }

  fun document(path: String?) = DocumentReference(DocKey(PathBase(path!!.split('/'))), this)

  fun validateReference(ref: DocumentReference) =
    require(ref.firestore === this) { "Provided document reference is from a different Cloud Firestore instance." }

  /** Replaces the store's index configuration with the "indexes" of [json]: {collectionGroup, fields: [{fieldPath}]}. */
  fun setIndexConfiguration(json: String?): Task<Void?> = client().let { c ->
    Tasks.call(c.asyncQueue.executor) {
      val list = JSONObject(json!!).getJSONArray("indexes")
      val parsed = List(list.length()) { n ->
        val ix = list.getJSONObject(n)
        val f = ix.getJSONArray("fields")
        // Each field's order and arrayConfig are ignored here; Firestore reads them into index
        // segments.
        ix.getString("collectionGroup") to List(f.length()) { FieldPath.fromDotSeparatedPath(f.getJSONObject(it).getString("fieldPath")) }
      }
      c.localStore.persistence.runTransaction("Configure indexes") { c.localStore.indexes.run { clear(); addAll(parsed) } }
      null
    }
  }
}

class DocumentReference(@JvmField val key: DocKey, @JvmField val firestore: FirebaseFirestore) {
  fun setOp(data: Map<*, *>, options: SetOptions): WriteOp =
    firestore.userDataReader.parseSetData(data, options).let { PatchOp(key, it.data, it.fieldMask, WriteCondition.NONE, it.fieldTransforms) }

  fun set(data: Map<*, *>, options: SetOptions) = write(setOp(data, options))

  /** Replaces [field] and each (field, value) pair of [more]; the document must exist. */
  fun update(field: FieldPath, value: Any?, vararg more: Any?): Task<Void?> {
    val m = linkedMapOf<Any?, Any?>(field to value)
    for (n in more.indices step 2) m[more[n]] = more[n + 1]
    val p = firestore.userDataReader.parseUpdateData(m)
    return write(PatchOp(key, p.data, p.fieldMask, WriteCondition.exists(true), p.fieldTransforms))
  }

  fun delete() = write(DeleteOp(key, WriteCondition.NONE))

  private fun write(op: WriteOp) = firestore.client().write(listOf(op))

  /** Reads after the writes already queued; every source reads the one in-memory store. */
  @Suppress("UNCHECKED_CAST")
  fun get(source: Source): Task<DocumentSnapshot> = firestore.client().let { c ->
    Tasks.call(c.asyncQueue.executor) {
      DocumentSnapshot(firestore, key, c.localStore.persistence.runTransactionWithResult("Read document") { c.localStore.documents[key] } as Map<String, ProtoValue>?)
    }
  }
}

/** A document's [fields], null when it does not exist. */
class DocumentSnapshot(@JvmField val firestore: FirebaseFirestore, @JvmField val key: DocKey, @JvmField val fields: Map<String, ProtoValue>?) {
  enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

  fun getData(behavior: ServerTimestampBehavior) = fields?.let { PluginAdapter(3, firestore, behavior).convertMap(it) }
}

class LoadBundleTaskProgress(
  @JvmField val documentsLoaded: Int, @JvmField val totalDocuments: Int, @JvmField val bytesLoaded: Long,
  @JvmField val totalBytes: Long, @JvmField val exception: Exception?, @JvmField val taskState: TaskState,
) {
  enum class TaskState { RUNNING, SUCCESS }
}

/** A bundle load: [updateProgress], [setResult] on success, [setException] on failure; [task] ends with the last progress. */
class LoadBundleTask {
  @JvmField val progress = ArrayList<LoadBundleTaskProgress>()
  private val source = com.google.android.gms.tasks.TaskCompletionSource<LoadBundleTaskProgress>()
  @JvmField val task = source.task

  fun updateProgress(p: LoadBundleTaskProgress) { progress += p }

  fun setResult(p: LoadBundleTaskProgress) { progress += p; source.setResult(p) }

  /**
   * A failure adds no progress here; Firestore's task also records an ERROR progress.
   */
  fun setException(e: Exception) = source.setException(e)
}

/** The plugin's data parsed into fields: [data], the [fieldMask] a merge or update writes (null: all), and the server timestamp paths. */
class ParsedData(@JvmField val data: Map<String, ProtoValue>, @JvmField val fieldMask: List<FieldPath>?, @JvmField val fieldTransforms: List<FieldPath>)

/** Turns the plugin's maps and values into ProtoValue fields. */
class UserDataReader(private val db: FirebaseFirestore) {
  /** Keys are dotted Strings or FieldPaths; each names a field replaced whole. */
  fun parseUpdateData(map: Map<*, *>): ParsedData {
    val data = HashMap<String, ProtoValue>()
    val ts = ArrayList<FieldPath>()
    val mask = ArrayList<FieldPath>()
    for ((k, v) in map) {
      val p = k as? FieldPath ?: FieldPath.fromDotSeparatedPath(k as String)
      value(v, p, ts)?.let { putAt(data, p.segments, it); mask += p }
    }
    return ParsedData(data, mask, ts)
  }

  fun parseSetData(map: Map<*, *>, options: SetOptions): ParsedData {
    val ts = ArrayList<FieldPath>()
    val data = fields(map, emptyList(), ts)
    return ParsedData(data, if (options.merge) options.fieldMask ?: leaves(data, emptyList()) else null, ts)
  }

  private fun leaves(m: Map<String, ProtoValue>, at: List<String>): List<FieldPath> = m.flatMap { (k, v) ->
    if (v.kind == MAP_VALUE && v.fieldsMap().isNotEmpty()) leaves(v.fieldsMap(), at + k) else listOf(FieldPath(at + k))
  }

  private fun fields(m: Map<*, *>, at: List<String>, ts: MutableList<FieldPath>): HashMap<String, ProtoValue> {
    val out = HashMap<String, ProtoValue>()
    for ((k, v) in m) value(v, FieldPath(at + (k as String)), ts)?.let { out[k] = it }
    return out
  }

  /** The value at [p], or null for a server timestamp, whose path then goes to [ts]. */
  private fun value(v: Any?, p: FieldPath, ts: MutableList<FieldPath>): ProtoValue? = when (v) {
    FieldValue -> { ts += p; null }
    null -> ProtoValue(NULL_VALUE, null)
    is Boolean -> ProtoValue(BOOLEAN_VALUE, v)
    is Int, is Long, is Short, is Byte -> ProtoValue(INTEGER_VALUE, (v as Number).toLong())
    is Number -> ProtoValue(DOUBLE_VALUE, v.toDouble())
    is String -> ProtoValue(STRING_VALUE, v)
    is TimestampValue -> ProtoValue(TIMESTAMP_VALUE, Timestamp.newBuilder().setSeconds(v.seconds).setNanos(v.nanos).build())
    is Blob -> ProtoValue(BYTES_VALUE, v.bytes)
    is GeoPoint -> ProtoValue(GEO_POINT_VALUE, doubleArrayOf(v.latitude, v.longitude))
    is DocumentReference -> db.databaseId.run { ProtoValue(REFERENCE_VALUE, "projects/$projectId/databases/$databaseId/documents/${v.key.path}") }
    is VectorValue -> ProtoValue(MAP_VALUE, mapOf("__type__" to ProtoValue(STRING_VALUE, "__vector__"),
      "value" to ProtoValue(ARRAY_VALUE, v.values.map { ProtoValue(DOUBLE_VALUE, it) })))
    is List<*> -> ProtoValue(ARRAY_VALUE, v.map { value(it, p, ts) ?: throw IllegalArgumentException("No server timestamp in an array") })
    is Map<*, *> -> ProtoValue(MAP_VALUE, fields(v, p.segments, ts))
    else -> throw IllegalArgumentException("Unsupported type: ${v.javaClass.name}")
  }
}
