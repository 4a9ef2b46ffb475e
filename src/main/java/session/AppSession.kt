/*
 * Process-wide session id, created once when the object is first accessed.
 */
package session

import java.util.UUID

object AppSession {
    /** One id for each run of the app. */
    val sessionId: UUID = UUID.randomUUID()
}
