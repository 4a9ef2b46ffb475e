/*
 * Builds code and message maps for the host. An exception reports its cause's text when it has a
 * cause, and its own text otherwise.
 */
package autherrors

/** Errors as the host receives them: a code and a message. */
object AuthErrors {
    fun noCurrentUser(): Map<String, String> = mapOf("code" to "no-current-user", "message" to "No user is signed in.")

    fun fromException(e: Exception): Map<String, String> =
        mapOf("code" to "unknown", "message" to (e.cause ?: e).toString())
}
