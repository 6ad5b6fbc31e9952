// Stand-in for the media source event dispatcher: the window and period its events are about.
package events

import mediasource.PeriodId

class ListenerDispatcher(@JvmField val windowIndex: Int, @JvmField val periodId: PeriodId?)
