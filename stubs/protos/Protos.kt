// Stand-in for Firestore's protobuf Value message: one small tagged value type.
package protos

import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp

enum class ValueKind {
  NULL_VALUE, BOOLEAN_VALUE, INTEGER_VALUE, DOUBLE_VALUE, TIMESTAMP_VALUE, STRING_VALUE, BYTES_VALUE,
  REFERENCE_VALUE, GEO_POINT_VALUE, ARRAY_VALUE, MAP_VALUE
}

/**
 * One Firestore value: [kind] says which, [v] holds it (Long, Double, Timestamp, ByteString, a
 * [lat, lng] DoubleArray, a List or a Map of ProtoValue). The array, map and geo point views are
 * the value itself.
 */
@Suppress("UNCHECKED_CAST")
class ProtoValue(@JvmField val kind: ValueKind, @JvmField val v: Any?) {
  fun valueKind() = kind
  /**
   * Asking for a value of another kind throws ClassCastException here. Protobuf getters return the
   * field's default instead.
   */
  fun booleanValue() = v as Boolean
  fun integerValue() = v as Long
  fun doubleValue() = v as Double
  fun timestampValue() = v as Timestamp
  fun stringValue() = v as String
  fun bytesValue() = v as ByteString
  fun referenceValue() = v as String
  fun geoPointValue() = this
  fun latitude() = (v as DoubleArray)[0]
  fun longitude() = (v as DoubleArray)[1]
  fun arrayValue() = this
  fun valuesList() = v as List<ProtoValue>
  fun valuesCount() = valuesList().size
  fun mapValue() = this
  fun fieldsMap() = v as Map<String, ProtoValue>
}

/** A pending server timestamp is a map {__type__: "server_timestamp", __local_write_time__, __previous_value__}. */
object ServerTimestamps {
  /** The pending timestamp written at [time] over [previous] (a pending one keeps its own previous value). */
  @JvmStatic
  fun valueOf(time: Timestamp, previous: ProtoValue?): ProtoValue {
    val m = hashMapOf("__type__" to ProtoValue(ValueKind.STRING_VALUE, "server_timestamp"),
      "__local_write_time__" to ProtoValue(ValueKind.TIMESTAMP_VALUE, time))
    (if (previous != null && isPending(previous)) previousValue(previous) else previous)?.let { m["__previous_value__"] = it }
    return ProtoValue(ValueKind.MAP_VALUE, m)
  }

  @JvmStatic
  fun isPending(v: ProtoValue) = v.kind == ValueKind.MAP_VALUE && v.fieldsMap()["__type__"]?.v == "server_timestamp"

  @JvmStatic
  fun previousValue(v: ProtoValue): ProtoValue? = v.fieldsMap()["__previous_value__"]

  @JvmStatic
  fun localWriteTime(v: ProtoValue): Timestamp = v.fieldsMap()["__local_write_time__"]!!.timestampValue()
}
