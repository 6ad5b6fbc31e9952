// Stand-in for the list view's item bookkeeping: view holders, their layout records and full-span items.
package recycler

import anim.HolderInfo

/** A list item's view holder; records are keyed by it. */
class ItemHolder

/** A full-span item of the span lookup, at adapter [position]. */
class FullSpanEntry(@JvmField var position: Int)

/** Layout info of one holder: [flags] bit 1 visible, 4 [preInfo] set, 8 [postInfo] set. */
class InfoRecord {
  @JvmField var flags = 0
  @JvmField var preInfo: HolderInfo? = null
  @JvmField var postInfo: HolderInfo? = null

  /** Keeps up to [size] cleared records for reuse. */
  class Pool(size: Int) {
    private val items = arrayOfNulls<InfoRecord>(size)
    private var count = 0

    fun acquire(): InfoRecord? = if (count == 0) null else items[--count].also { items[count] = null }

    fun release(record: InfoRecord) {
      // A record released twice is not caught here. The androidx SimplePool throws
      // IllegalStateException.
      if (count < items.size) items[count++] = record
    }
  }

  companion object {
    @JvmField val POOL = Pool(20)

    /** A pooled record if one is free, else a new one. */
    @JvmStatic fun obtain() = POOL.acquire() ?: InfoRecord()
  }
}
