// Stand-in for Kotlin flows: the flow and collector contracts and the collector that drops repeats.
package flows

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

interface ValueCollector { fun emit(value: Any?, continuation: Continuation<*>?): Any? }

interface ValueFlow { fun collect(collector: ValueCollector?, continuation: Continuation<*>?): Any? }

private val NONE = Any()

/**
 * Passes a value on to [downstream] if it is the first, or [areEquivalent] finds it unlike the
 * previous one, which [previous] holds; a dropped value gives Unit.
 */
class ComparingCollector(
  @JvmField val previous: Ref.ObjectRef<Any?>,
  @JvmField val downstream: ValueCollector?,
  @JvmField val areEquivalent: ((Any?, Any?) -> Boolean)?
) : ValueCollector {
  init {
    previous.element = NONE
  }

  override fun emit(value: Any?, continuation: Continuation<*>?): Any? {
    val last = previous.element
    if (last !== NONE && areEquivalent!!.invoke(last, value)) return Unit
    previous.element = value
    return downstream!!.emit(value, continuation)
  }
}
