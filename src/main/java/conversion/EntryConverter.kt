/*
 * Flattens an entry's prices into plain maps, one per price, keeping the price list's order, with
 * three keys in each map.
 */
package conversion

import app.pricing.PricingEntry

object EntryConverter {
    /** The entry's prices as maps keyed like PriceSerializer's names. */
    fun toList(entry: PricingEntry): List<Map<String, Any>> = entry.prices.map {
        mapOf("formatted" to it.formatted, "amount_micros" to it.amountMicros, "currency_code" to it.currencyCode)
    }
}
