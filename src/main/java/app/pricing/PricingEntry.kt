/*
 * Pairs a product identifier with its price list and returns the identifier wrapped in Identifier.
 */
package app.pricing

/** A product's prices under its identifier. */
class PricingEntry(private val identifier: String, val prices: List<Price>) {
    fun identifier() = Identifier(identifier)

    class Identifier(private val value: String) {
        fun value() = value
    }
}
