/*
 * A Runnable that notifies the listener and does nothing when the listener is null.
 */
package callbacks

import audioevents.AudioListener

/** Tells the listener its track was released. */
class ListenerRunnable(val listener: AudioListener?, val kind: Int) : Runnable {
    override fun run() {
        listener?.onTrackReleased()
    }
}
