package app.pricing

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Price information of a product.
 *
 * @property formatted Formatted price text.
 *
 * @property amountMicros Price in micro-units where 1,000,000 micro-units equal
 * one unit of the currency.
 *
 * @property currencyCode Currency code of the price.
 */
@Parcelize
data class Price private constructor(
    val formatted: String,
    val amountMicros: Long,
    val currencyCode: String
) : Parcelable {

    // Public argument order: formatted text, currency code, amount in micros.
    constructor(
        formatted: String,
        currencyCode: String,
        amountMicros: Long
    ) : this(formatted, amountMicros, currencyCode)
}
