// Stand-in for Firebase's Timestamp: the plugin-side value of a timestamp field.
package timestamps

class TimestampValue(@JvmField val nanos: Int, @JvmField val seconds: Long)
