/*
 * Tracks which media periods are queued, playing, being read and current, and maps each tracked
 * period to the timeline that contains it. updateTimelines rebuilds that map from scratch, and
 * findCurrent turns the player's current period index into a tracked id.
 */
package tracking

import lists.FrozenItemList
import playback.Player
import source.PeriodId
import timeline.Period
import timeline.Timeline

/** Tracks the queued media periods, the ones playing and reading, and the timeline of each. */
class PeriodQueueTracker {
    var queue = FrozenItemList.copyOf(emptyList<PeriodId>())
    var playing: PeriodId? = null
    var reading: PeriodId? = null
    var current: PeriodId? = null
    val period = Period()
    val timelines = HashMap<PeriodId, Timeline>()

    /** Keeps [timeline] for each tracked period it holds. */
    fun updateTimelines(timeline: Timeline) {
        timelines.clear()
        // The type check skips null slots, and an id held in several slots just writes the same
        // key again.
        for (id in queue.asList() + listOf(playing, reading, current)) {
            if (id is PeriodId && id.uid in timeline.periodUids) timelines[id] = timeline
        }
    }

    companion object {
        /** The queued (or playing) period that the player plays now; [period] is filled with its uid. */
        fun findCurrent(player: Player, queue: FrozenItemList, playing: PeriodId?, period: Period?): PeriodId? {
            // An index past the timeline's end gives null before period is touched, e.g. index 1
            // on a one-uid timeline.
            val uid = player.currentTimeline().periodUids.getOrNull(player.currentPeriodIndex) ?: return null
            period?.uid = uid
            // Queue entries come first, so a queued id wins over playing when both carry the uid.
            return (queue.asList() + playing).firstOrNull { (it as PeriodId?)?.uid == uid } as PeriodId?
        }
    }
}
