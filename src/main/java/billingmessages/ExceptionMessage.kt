/*
 * Builds the message only when invoked: the intent's symbols joined without spaces, then the
 * failure text with the exception.
 */
package billingmessages

import config.LogIntent

/** Deferred message for an exception thrown while connecting to billing. */
class ExceptionMessage(val intent: LogIntent, val e: Throwable, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = intent.parts().joinToString("") + " Billing connection failed: $e"
}
