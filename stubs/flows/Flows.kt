// Stand-in for Kotlin flows: the flow and collector contracts and the collector that drops repeats.
package flows

import continuations.SuspendContinuation
import core.UnitValue
import functions.PairFunction
import kotlin.jvm.internal.n_2

interface ValueCollector { fun emit(value: Any?, continuation: SuspendContinuation?): Any? }

interface ValueFlow { fun collect(collector: ValueCollector?, continuation: SuspendContinuation?): Any? }

private val NONE = Any()

/**
 * Passes a value on to [downstream] if it is the first, or [areEquivalent] finds it unlike the
 * previous one, which [previous] holds; a dropped value gives UnitValue.INSTANCE.
 */
class ComparingCollector(
  @JvmField val previous: n_2,
  @JvmField val downstream: ValueCollector?,
  @JvmField val areEquivalent: PairFunction?
) : ValueCollector {
  init {
    previous.element = NONE
  }

  override fun emit(value: Any?, continuation: SuspendContinuation?): Any? {
    val last = previous.element
    if (last !== NONE && areEquivalent!!.invoke(last, value)) return UnitValue.INSTANCE
    previous.element = value
    return downstream!!.emit(value, continuation)
  }
}
