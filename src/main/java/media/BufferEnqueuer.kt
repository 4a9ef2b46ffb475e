/*
 * Declares codec input queuing: setting parameters, queuing plain and encrypted buffers by index
 * with a timestamp in microseconds, then finishing and flushing.
 */
package media

import android.os.Bundle
import decoder.CryptoBuffer

/** Queues input buffers into a codec. */
interface BufferEnqueuer {
    fun setParameters(bundle: Bundle)

    fun queueInputBuffer(index: Int, size: Int, timeUs: Long, flags: Int)

    fun queueSecureInputBuffer(index: Int, buffer: CryptoBuffer, timeUs: Long, flags: Int)

    fun finishQueueing()

    fun flush()
}
