/*
 * Turns an access token into a two-key map for returning to callers.
 */
package tokenconversion

import authmodel.AccessToken

object TokenConverter {
    fun toResult(token: AccessToken): Map<String, Any> =
        mapOf("token" to token.token, "expirationTimestamp" to token.expirationTimestamp)
}
