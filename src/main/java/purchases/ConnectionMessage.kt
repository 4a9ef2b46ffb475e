/*
 * Builds the text only when invoked: the intent's symbols joined without spaces, a space, then
 * text chosen by index. Any index other than 7 or 8 gets the generic failure text.
 */
package purchases

import config.LogIntent

/** Deferred message for a billing connection that finished after its result was already sent. */
class ConnectionMessage(val intent: LogIntent, val index: Int) : () -> Any? {
    override fun invoke(): Any? = intent.parts().joinToString("") + " " + when (index) {
        7 -> "Billing connected after a result was already sent."
        8 -> "Billing connection failed with an illegal argument after a result was already sent."
        else -> "Billing connection failed after a result was already sent."
    }
}
