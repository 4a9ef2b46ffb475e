/*
 * Converts a Price to and from a structure of formatted text, micro-unit amount and currency code,
 * with the serialized names amount_micros and currency_code. Decoding collects the fields in any
 * order until the decoder reports DECODE_DONE. It then builds the Price through its public
 * constructor.
 */
package app.pricing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Serializer for [Price].
 */
object PriceSerializer : KSerializer<Price> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Price") {
        element<String>("formatted")
        element<Long>("amount_micros")
        element<String>("currency_code")
    }

    override fun deserialize(decoder: Decoder): Price =
        decoder.decodeStructure(descriptor) {
            // An element missing from the input keeps its default: empty text or 0.
            var formatted = ""
            var amountMicros = 0L
            var currencyCode = ""

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> formatted = decodeStringElement(descriptor, 0)
                    // The amount stays in micros, so 1,990,000 stands for 1.99 of the currency.
                    1 -> amountMicros = decodeLongElement(descriptor, 1)
                    2 -> currencyCode = decodeStringElement(descriptor, 2)
                    CompositeDecoder.DECODE_DONE -> break
                    else -> error("Unexpected index: $index")
                }
            }

            // The public constructor takes the currency code before the amount, unlike the private
            // one, so this argument order must match it.
            Price(formatted, currencyCode, amountMicros)
        }

    override fun serialize(encoder: Encoder, value: Price) =
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.formatted)
            encodeLongElement(descriptor, 1, value.amountMicros)
            encodeStringElement(descriptor, 2, value.currencyCode)
        }
}
