/*
 * One object holds a lock, a pending count and an optional executor, each exposed as a static
 * field to Java.
 */
package audio

import java.util.concurrent.ExecutorService

/** State shared by the audio tracks being released in the background. */
object AudioSink {
    @JvmField
    val releaseLock = Any()

    @JvmField
    var pendingReleaseCount = 0

    @JvmField
    var releaseExecutor: ExecutorService? = null
}
