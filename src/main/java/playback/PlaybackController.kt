/*
 * Chains a controller to a collector that pairs the player with a period queue tracker.
 */
package playback

import timeline.Timeline
import tracking.PeriodQueueTracker

/** The media player: its timeline and the index of the period it plays. */
class Player(var timeline: Timeline, var currentPeriodIndex: Int) {
    fun currentTimeline() = timeline
}

class PlaybackCollector(val player: Player, val queueTracker: PeriodQueueTracker)

class PlaybackController(val collector: PlaybackCollector)
