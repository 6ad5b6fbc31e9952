// Stand-in for a collection helper: puts two ints under their keys.
package util

object CollectionUtils {
  @JvmStatic
  fun putIntPair(first: Int, map: MutableMap<String, Any?>, firstKey: String, second: Int, secondKey: String) {
    map[firstKey] = first
    map[secondKey] = second
  }
}
