/*
 * Declares one handler for new intents; the intent may be null.
 */
package intents

import android.content.Intent

/** The host's handler for new intents. */
fun interface IntentHandler {
    fun handle(intent: Intent?)
}
