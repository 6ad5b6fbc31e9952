// Stand-in for the analytics period queue tracker: queued periods, the playing, reading and current ones, the last timeline.
package shared

import collect.ImmutableSeq
import mediasource.PeriodId
import player.Player
import timeline.TimelinePeriod

class PeriodQueueTracker {
  @JvmField var queue: ImmutableSeq? = null
  @JvmField var playingPeriod: PeriodId? = null
  @JvmField var readingPeriod: PeriodId? = null
  @JvmField var currentPeriod: PeriodId? = null
  @JvmField var period = TimelinePeriod()
  @JvmField var timeline: Any? = null

  fun updateTimelines(timeline: Any?) {
    this.timeline = timeline
  }

  /**
   * This ignores playingPeriod and period. ExoPlayer's lookup also matches ad groups and position.
   */
  companion object {
    /** The queue entry with the uid of the player's current period, or null. */
    @JvmStatic
    fun findCurrentPeriod(player: Player, queue: ImmutableSeq, playingPeriod: PeriodId?, period: TimelinePeriod?) =
      queue.firstOrNull { (it as PeriodId).uid == player.period?.uid } as PeriodId?
  }
}
