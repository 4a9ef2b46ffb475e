/*
 * Declares a reply that carries a result or reports not-implemented, plus a sized message buffer.
 */
package messaging

/** The host's reply to one call. */
interface Reply {
    fun success(result: Any?)

    fun notImplemented()
}

/** A buffer for up to [capacity] messages. */
class MessageBuffer(val capacity: Int)
