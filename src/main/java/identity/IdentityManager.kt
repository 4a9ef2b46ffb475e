/*
 * Holds the current app user ID, which can be reassigned later.
 */
package identity

class IdentityManager(var appUserId: String) {
    fun currentAppUserId() = appUserId
}
