// Stand-in for immutable list utilities: a read-only copied list and its builder.
package collect

/** A list copied once and never changed. */
class ImmutableSeq private constructor(items: List<Any?>) : List<Any?> by items {
  companion object {
    @JvmStatic
    fun copyOf(items: Collection<*>) = items as? ImmutableSeq ?: ImmutableSeq(ArrayList(items))
  }
}

/** Gathers items with add, then [build]s an [ImmutableSeq] of them. */
class SeqBuilder : ArrayList<Any?>() {
  fun build() = ImmutableSeq.copyOf(this)
}
