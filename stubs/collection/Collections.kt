// Stand-in for the small-footprint collections: an array-backed map and a sparse long-keyed array.
package collection

/** A map on two parallel lists in insertion order, with linear key lookup (equals). */
class ArrayMapLite {
  private val keys = ArrayList<Any?>()
  private val vals = ArrayList<Any?>()

  fun indexOfKey(key: Any?) = keys.indexOf(key)

  fun valueAt(index: Int) = vals[index]

  fun removeAt(index: Int): Any? {
    keys.removeAt(index)
    return vals.removeAt(index)
  }

  fun getOrDefault(key: Any?, defaultValue: Any?): Any? = indexOfKey(key).let { if (it < 0) defaultValue else vals[it] }

  fun put(key: Any?, value: Any?): Any? {
    val i = indexOfKey(key)
    if (i >= 0) return vals.set(i, value)
    keys.add(key)
    vals.add(value)
    return null
  }

  fun remove(key: Any?): Any? = indexOfKey(key).let { if (it < 0) null else removeAt(it) }
}

/**
 * Values sorted by long key. A removed slot holds [DELETED] and sets [garbage]; size and valueAt
 * compact the arrays first.
 */
class LongKeyArray {
  private var keys = LongArray(4)
  @JvmField var values = arrayOfNulls<Any?>(4)
  @JvmField var garbage = false
  private var count = 0

  fun put(key: Long, value: Any?) {
    compact()
    var i = keys.binarySearch(key, 0, count)
    if (i >= 0) {
      values[i] = value
      return
    }
    i = i.inv()
    if (count == keys.size) {
      keys = keys.copyOf(count * 2)
      values = values.copyOf(count * 2)
    }
    System.arraycopy(keys, i, keys, i + 1, count - i)
    System.arraycopy(values, i, values, i + 1, count - i)
    keys[i] = key
    values[i] = value
    count++
  }

  fun size(): Int {
    compact()
    return count
  }

  fun valueAt(index: Int): Any? {
    compact()
    return values[index]
  }

  private fun compact() {
    if (!garbage) return
    var out = 0
    for (i in 0 until count) if (values[i] !== DELETED) {
      keys[out] = keys[i]
      values[out++] = values[i]
    }
    values.fill(null, out, count)
    count = out
    garbage = false
  }

  companion object {
    @JvmField val DELETED = Any()
  }
}
