// Stand-in for the fragment manager's special effects: an operation and the animation effects it runs.
package fragments

/** An operation on a fragment's view; complete once each of its [effects] has ended. */
class SpecialEffectOperation {
  @JvmField val effects = LinkedHashSet<AnimationEffect>()
  @JvmField var isComplete = false

  fun completeEffect(effect: AnimationEffect) {
    if (effects.remove(effect) && effects.isEmpty()) isComplete = true
  }
}

/** An animation run for [animationInfo]'s operation, which it joins when made. */
class AnimationEffect(@JvmField val animationInfo: Info) {
  /** What the effect animates for. */
  class Info(@JvmField val operation: SpecialEffectOperation)

  init {
    animationInfo.operation.effects.add(this)
  }
}
