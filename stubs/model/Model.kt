// Stand-in for Firestore's model: database ids, document keys, resource paths and value type order.
package model

import protos.ProtoValue
import protos.ServerTimestamps
import protos.ValueKind.*

data class DatabaseKey(@JvmField val projectId: String, @JvmField val databaseId: String)

/** A slash-separated path, e.g. projects/p/databases/d/documents/c/x. */
data class PathBase(@JvmField val segments: List<String>) {
  fun segment(i: Int) = segments[i]
  override fun toString() = segments.joinToString("/")
}

object ResourceName {
  @JvmStatic
  fun parse(name: String) = PathBase(name.split('/'))
}

/** A document's key: its path inside the database, e.g. c/x. */
data class DocKey(@JvmField val path: PathBase) {
  /**
   * Segments are not checked here. Firestore's DocumentKey.fromName asserts a
   * projects/…/databases/…/documents prefix.
   */
  companion object {
    /** The key of a full resource name: what follows projects/p/databases/d/documents. */
    @JvmStatic
    fun fromName(name: String) = DocKey(PathBase(ResourceName.parse(name).segments.drop(5)))
  }
}

object ValueKinds {
  /** 0 null, 1 boolean, 2 number, 3 timestamp, 4 server timestamp, 5 string, 6 bytes, 7 reference, 8 geo point, 9 array, 10 vector, 11 map. */
  @JvmStatic
  fun typeOrder(v: ProtoValue) = when (v.kind) {
    NULL_VALUE -> 0
    BOOLEAN_VALUE -> 1
    INTEGER_VALUE, DOUBLE_VALUE -> 2
    TIMESTAMP_VALUE -> 3
    STRING_VALUE -> 5
    BYTES_VALUE -> 6
    REFERENCE_VALUE -> 7
    GEO_POINT_VALUE -> 8
    ARRAY_VALUE -> 9
    MAP_VALUE -> if (ServerTimestamps.isPending(v)) 4 else if (v.fieldsMap()["__type__"]?.v == "__vector__") 10 else 11
  }
}
