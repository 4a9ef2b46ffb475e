/*
 * Builds its text only when invoked: the intent's symbols, a space, then the message. For example,
 * DEBUG with kind 0 gives "(i) Customer info refresh skipped: refreshing is disabled."
 */
package purchases

import config.LogIntent

/** Deferred message: kind 0 tells that a refresh was skipped, any other kind that one starts. */
class LogMessageFactory(val intent: LogIntent, val kind: Int) : () -> Any {
    override fun invoke(): Any = intent.parts().joinToString("") + " " + when (kind) {
        0 -> "Customer info refresh skipped: refreshing is disabled."
        else -> "Refreshing customer info."
    }
}
