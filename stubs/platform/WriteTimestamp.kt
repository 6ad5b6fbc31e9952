// Stand-in for Firebase's Timestamp taken as a batch's local write time.
package platform

import java.util.Date

class WriteTimestamp(date: Date) {
  @JvmField val seconds = Math.floorDiv(date.time, 1000L)
  @JvmField val nanos = (Math.floorMod(date.time, 1000L) * 1000000).toInt()
}
