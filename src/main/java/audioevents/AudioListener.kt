/*
 * Declares a single callback that fires once an audio track has been released.
 */
package audioevents

/** The app's listener for audio events. */
fun interface AudioListener {
    fun onTrackReleased()
}
