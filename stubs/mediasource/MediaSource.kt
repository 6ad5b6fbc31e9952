// Stand-in for media source events: period ids, load data and the listener told about loads.
package mediasource

/** Names a period by its [uid]. */
class PeriodId(@JvmField val uid: Any?)

/** What one load fetched. */
class LoadData

interface SourceListener {
  fun onLoadData(windowIndex: Int, periodId: PeriodId?, loadData: LoadData?)
}
