/*
 * Converts a Period to and from a three-field structure holding its value, its unit's name and its
 * ISO 8601 text. The descriptor's element order fixes the indices that both deserialize and
 * serialize use. Decoding accepts the fields in any order the decoder reports them and builds the
 * Period once input ends.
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
 * Serializer for [Period], written as its value, unit name and ISO 8601 text.
 */
object PeriodSerializer : KSerializer<Period> {
    /**
     * Element order sets the indices value=0, unit=1 and iso8601=2, so reordering these lines
     * changes what both methods read and write.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Period") {
        element<Int>("value")
        element<String>("unit")
        element<String>("iso8601")
    }

    override fun deserialize(decoder: Decoder): Period =
        decoder.decodeStructure(descriptor) {
            // Any element absent from the input keeps its default: 0, UNKNOWN or empty text.
            var value = 0
            var unit = PeriodUnit.UNKNOWN
            var iso8601 = ""

            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> value = decodeIntElement(descriptor, 0)
                    // valueOf needs the exact constant name, which serialize writes via name; any
                    // other text throws IllegalArgumentException.
                    1 -> unit = PeriodUnit.valueOf(decodeStringElement(descriptor, 1))
                    2 -> iso8601 = decodeStringElement(descriptor, 2)
                    // DECODE_DONE ends the loop once no elements remain, whatever order they
                    // arrived in.
                    CompositeDecoder.DECODE_DONE -> break
                    else -> error("Unexpected index: $index")
                }
            }
            Period(value, unit, iso8601)
        }

    override fun serialize(encoder: Encoder, value: Period) =
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.value)
            encodeStringElement(descriptor, 1, value.unit.name)
            encodeStringElement(descriptor, 2, value.iso8601)
        }
}
