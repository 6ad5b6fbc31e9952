// Stand-in for Firestore's bundle reader and loader: length-prefixed JSON elements into the local store.
package bundle

import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import firestorecore.QueryTarget
import firestorelocal.LocalDocumentStore
import java.io.InputStream
import java.time.Instant
import java.util.Base64
import model.DocKey
import model.PathBase
import model.ResourceName
import org.json.JSONObject
import protos.ProtoValue
import protos.ValueKind.*

/** A bundle's metadata element. */
class BundleInfo(@JvmField val id: String, @JvmField val createTime: Instant, @JvmField val totalDocuments: Int, @JvmField val totalBytes: Long)

class NamedQueryEntry(@JvmField val name: String, @JvmField val bundledQuery: BundledQuery) {
  class BundledQuery(@JvmField val target: QueryTarget, @JvmField val limitType: String)
}

/**
 * Reads a bundle's elements, each a decimal byte length then that many bytes of JSON: [BundleInfo],
 * [NamedQueryEntry], a document as Pair(DocKey, fields), or a documentMetadata element as its JSON.
 */
class BundleStreamReader(@JvmField val inputStream: InputStream) {
  @JvmField var bundleMetadata: BundleInfo? = null
  @JvmField var bytesRead = 0L

  fun abort(message: String) {
    throw IllegalArgumentException(message)
  }

  /** The next element, or null at the end of the stream. */
  fun readNextElement(): Any? {
    var size = 0
    var digits = 0
    while (true) {
      val c = inputStream.read()
      if (c == -1 && digits == 0) return null
      if (c == '{'.code) break
      if (c !in 48..57) abort("Bad element length")
      size = size * 10 + c - 48
      digits++
    }
    val buf = ByteArray(size)
    buf[0] = '{'.code.toByte()
    var off = 1
    while (off < size) {
      val n = inputStream.read(buf, off, size - off)
      if (n < 0) abort("Bundle ended inside an element")
      off += n
    }
    bytesRead += digits + size
    val e = JSONObject(String(buf, Charsets.UTF_8))
    e.optJSONObject("metadata")?.let {
      return BundleInfo(it.getString("id"), Instant.parse(it.getString("createTime")), it.getInt("totalDocuments"), it.getLong("totalBytes"))
    }
    e.optJSONObject("namedQuery")?.let {
      val bq = it.getJSONObject("bundledQuery")
      val sq = bq.getJSONObject("structuredQuery")
      val from = sq.getJSONArray("from").getJSONObject(0)
      val all = from.optBoolean("allDescendants")
      val parent = ResourceName.parse(bq.getString("parent")).segments.drop(5)
      val target = QueryTarget(PathBase(if (all) parent else parent + from.getString("collectionId")),
        if (all) from.getString("collectionId") else null, sq.opt("where"), sq.opt("orderBy"), sq.optLong("limit", -1),
        sq.opt("startAt"), sq.opt("endAt"))
      return NamedQueryEntry(it.getString("name"), NamedQueryEntry.BundledQuery(target, bq.optString("limitType", "FIRST")))
    }
    e.optJSONObject("document")?.let { return DocKey.fromName(it.getString("name")) to fields(it.optJSONObject("fields")) }
    if (!e.has("documentMetadata")) abort("Unknown bundle element")
    return e
  }

  private fun fields(o: JSONObject?): Map<String, ProtoValue> = o?.keys()?.asSequence()?.associateWith { value(o.getJSONObject(it)) } ?: emptyMap()

  /** Firestore's JSON value encoding, e.g. {"integerValue": "5"}. */
  private fun value(o: JSONObject): ProtoValue {
    val k = o.keys().next()
    return when (k) {
      "nullValue" -> ProtoValue(NULL_VALUE, null)
      "booleanValue" -> ProtoValue(BOOLEAN_VALUE, o.getBoolean(k))
      "integerValue" -> ProtoValue(INTEGER_VALUE, o.getLong(k))
      "doubleValue" -> ProtoValue(DOUBLE_VALUE, o.getDouble(k))
      "timestampValue" -> Instant.parse(o.getString(k))
        .let { ProtoValue(TIMESTAMP_VALUE, Timestamp.newBuilder().setSeconds(it.epochSecond).setNanos(it.nano).build()) }
      "stringValue" -> ProtoValue(STRING_VALUE, o.getString(k))
      "bytesValue" -> ProtoValue(BYTES_VALUE, ByteString.copyFrom(Base64.getDecoder().decode(o.getString(k))))
      "referenceValue" -> ProtoValue(REFERENCE_VALUE, o.getString(k))
      "geoPointValue" -> o.getJSONObject(k).let { ProtoValue(GEO_POINT_VALUE, doubleArrayOf(it.optDouble("latitude", 0.0), it.optDouble("longitude", 0.0))) }
      "arrayValue" -> o.getJSONObject(k).optJSONArray("values")
        .let { a -> ProtoValue(ARRAY_VALUE, List(a?.length() ?: 0) { value(a!!.getJSONObject(it)) }) }
      "mapValue" -> ProtoValue(MAP_VALUE, fields(o.getJSONObject(k).optJSONObject("fields")))
      else -> throw IllegalArgumentException("Unknown value $k")
    }
  }
}

/** Collects a bundle's documents and saves its named queries; progress after each document. */
class BundleApplier(@JvmField val store: LocalDocumentStore, @JvmField val info: BundleInfo) {
  private val docs = HashMap<DocKey, Map<String, ProtoValue>>()
  private var bytes = 0L

  @Suppress("UNCHECKED_CAST")
  fun addElement(element: Any?, size: Long): LoadBundleTaskProgress? {
    bytes += size
    // Named queries are saved the moment they are read, so they stay even if the load later fails;
    // Firestore's loader saves them in applyChanges.
    if (element is NamedQueryEntry) store.persistence.runTransaction("Save named query") { store.namedQueries[element.name] = element }
    // documentMetadata elements return null here and are never kept, so a document the bundle
    // marks missing is not written; Firestore's loader records such documents from that metadata.
    if (element !is Pair<*, *>) return null
    docs[element.first as DocKey] = element.second as Map<String, ProtoValue>
    return LoadBundleTaskProgress(docs.size, info.totalDocuments, bytes, info.totalBytes, null, LoadBundleTaskProgress.TaskState.RUNNING)
  }

  /** Writes the documents into the store and returns them. */
  fun applyChanges(): Map<DocKey, Map<String, ProtoValue>> {
    // Only documents are written; unlike Firestore's loader, the bundle's own metadata is not
    // saved, so loading the same bundle again applies it again.
    store.persistence.runTransaction("Apply bundle documents") { store.documents.putAll(docs) }
    return docs
  }
}
