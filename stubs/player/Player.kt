// Stand-in for the player side of the period queue: the queue, its analytics collector and the player's current state.
package player

import mediasource.PeriodId
import shared.PeriodQueueTracker

class PeriodQueue(@JvmField val analyticsCollector: AnalyticsCollector)

/** Tracks periods for [player], which must be set before the queue changes. */
class AnalyticsCollector {
  lateinit var player: Player
  @JvmField val queueTracker = PeriodQueueTracker()
}

/** Holds the player's current timeline and period. */
class Player(@JvmField var timeline: Any?, @JvmField var period: PeriodId?) {
  fun currentTimeline() = timeline
}
