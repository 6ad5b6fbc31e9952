// Stand-in for Firestore's mutations: patches (sets, merges, updates) and deletes of one document.
package mutation

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.protobuf.Timestamp
import model.DocKey
import protos.ProtoValue
import protos.ServerTimestamps
import protos.ValueKind

/** [exists] null: no condition; true: the document must exist. */
class WriteCondition(@JvmField val exists: Boolean?) {
  companion object {
    @JvmField val NONE = WriteCondition(null)
    @JvmStatic
    fun exists(exists: Boolean) = WriteCondition(exists)
  }
}

abstract class WriteOp(@JvmField val key: DocKey, @JvmField val precondition: WriteCondition) {
  /** The document's fields after this write ([doc] null: missing; null result: deleted); throws NOT_FOUND when the condition fails. */
  fun apply(doc: Map<String, ProtoValue>?, time: Timestamp): Map<String, ProtoValue>? {
    // A failed condition throws here. Firestore's Mutation.applyToLocalView leaves the document
    // unchanged instead.
    if (precondition.exists != null && precondition.exists != (doc != null))
      throw FirebaseFirestoreException("No document to update: ${key.path}", FirebaseFirestoreException.Code.NOT_FOUND)
    return applyTo(doc, time)
  }

  protected abstract fun applyTo(doc: Map<String, ProtoValue>?, time: Timestamp): Map<String, ProtoValue>?
}

class DeleteOp(key: DocKey, precondition: WriteCondition) : WriteOp(key, precondition) {
  override fun applyTo(doc: Map<String, ProtoValue>?, time: Timestamp) = null
}

/** Writes [data] at each [fieldMask] path (null mask: replaces the document), then a server timestamp at each [fieldTransforms] path. */
class PatchOp(
  key: DocKey, @JvmField val data: Map<String, ProtoValue>, @JvmField val fieldMask: List<FieldPath>?,
  precondition: WriteCondition, @JvmField val fieldTransforms: List<FieldPath>,
) : WriteOp(key, precondition) {
  override fun applyTo(doc: Map<String, ProtoValue>?, time: Timestamp): Map<String, ProtoValue> {
    val out = HashMap(if (fieldMask == null) data else doc ?: emptyMap())
    fieldMask?.forEach { putAt(out, it.segments, valueAt(data, it.segments)) }
    for (t in fieldTransforms) putAt(out, t.segments, ServerTimestamps.valueOf(time, valueAt(doc, t.segments)))
    return out
  }
}

fun valueAt(m: Map<String, ProtoValue>?, p: List<String>): ProtoValue? =
  if (p.size == 1) m?.get(p[0]) else valueAt(m?.get(p[0])?.takeIf { it.kind == ValueKind.MAP_VALUE }?.fieldsMap(), p.drop(1))

/** Sets (or with [v] null removes) the field at [p], copying the maps on the way instead of changing them. */
fun putAt(m: MutableMap<String, ProtoValue>, p: List<String>, v: ProtoValue?) {
  if (p.size == 1) {
    if (v == null) m.remove(p[0]) else m[p[0]] = v
    return
  }
  val child = HashMap(m[p[0]]?.takeIf { it.kind == ValueKind.MAP_VALUE }?.fieldsMap() ?: emptyMap())
  putAt(child, p.drop(1), v)
  m[p[0]] = ProtoValue(ValueKind.MAP_VALUE, child)
}
