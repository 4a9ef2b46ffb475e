/*
 * Pairs each method call from the host, by name and arguments, with its reply.
 */
package channel

import messaging.Reply

/** Answers method calls from the host. */
interface CallHandler {
    fun onCall(call: MethodInvocation, reply: Reply)
}

class MethodInvocation(val method: String, val arguments: Any?)
