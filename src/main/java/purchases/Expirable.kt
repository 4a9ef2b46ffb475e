/*
 * Declares an identifier and an optional expiry date for items that expire.
 */
package purchases

import java.util.Date

interface Expirable {
    val identifier: String
    val expiresAt: Date?
}
