/*
 * Declares one callback that receives each crash event as a Bundle.
 */
package crashevents

import android.os.Bundle

/** Hears crash events. */
interface EventReceiver {
    fun onEvent(bundle: Bundle)
}
