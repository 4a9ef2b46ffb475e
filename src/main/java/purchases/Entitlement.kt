/*
 * Pairs an identifier with an optional expiry date as an Expirable value.
 */
package purchases

import java.util.Date

internal data class Entitlement(
    override val identifier: String,
    override val expiresAt: Date?,
) : Expirable
