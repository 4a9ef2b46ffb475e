/*
 * Checks that the purchase models survive the two ways they leave the process: as JSON through the
 * kotlinx serializers for Price and Period, and as Android Parcels through each model's CREATOR.
 * CustomerInfo is compared through fields(), which flattens it and its entitlements into lists of
 * plain values. The other models are compared with equals directly. The last test also checks that
 * ParcelCreator, indexed by a type number, makes arrays of the right class and size.
 */
package purchases

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.pricing.Period
import app.pricing.PeriodSerializer
import app.pricing.PeriodUnit
import app.pricing.Price
import app.pricing.PriceSerializer
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ParcelsTest {
    /**
     * JSONObject has no value equality, so rawData is compared by its JSON text.
     */
    private fun fields(e: EntitlementInfo) = listOf(
        e.identifier, e.isActive, e.willRenew, e.periodKind, e.latestPurchaseDate, e.originalPurchaseDate, e.expirationDate,
        e.store, e.productIdentifier, e.productPlanIdentifier, e.isSandbox, e.unsubscribeDetectedAt, e.billingIssueDetectedAt,
        e.ownershipKind, e.rawData.toString(), e.verification,
    )

    /**
     * Entitlements are mapped to their own field lists, so each nested EntitlementInfo is compared
     * the same way.
     */
    private fun fields(c: CustomerInfo) = listOf(
        c.entitlements.entries.mapValues { fields(it.value) }, c.entitlements.verification, c.primaryDates, c.secondaryDates,
        c.issuedAt, c.version, c.createdAt, c.ownerId, c.link, c.startedAt, c.json.toString(), c.source, c.flagged,
    )

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data. Without rewinding, createFromParcel
        // would read past the data.
        parcel.setDataPosition(0)
        // The parcel is recycled only after the new object has been read from it.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun priceJsonRoundTripsAndDefaultsMissingFields() {
        val price = Price("$1.99", "USD", 1_990_000)
        val json = Json.encodeToString(PriceSerializer, price)
        // The expected text fixes both the key names and their order: formatted, amount_micros,
        // currency_code.
        assertEquals("""{"formatted":"$1.99","amount_micros":1990000,"currency_code":"USD"}""", json)
        assertEquals(price, Json.decodeFromString(PriceSerializer, json))
        // A missing currency_code decodes as an empty string rather than failing.
        assertEquals(Price("$1", "", 1_000_000), Json.decodeFromString(PriceSerializer, """{"formatted":"$1","amount_micros":1000000}"""))
    }

    @Test
    fun periodJsonRoundTripsAndRejectsUnknownUnits() {
        val period = Period(1, PeriodUnit.MONTH, "P1M")
        assertEquals(period, Json.decodeFromString(PeriodSerializer, Json.encodeToString(PeriodSerializer, period)))
        // kotlinx's SerializationException is an IllegalArgumentException. This check holds
        // whether the serializer or a require call rejects the unknown unit FORTNIGHT.
        assertThrows(IllegalArgumentException::class.java) {
            Json.decodeFromString(PeriodSerializer, """{"value":2,"unit":"FORTNIGHT","iso8601":"P4W"}""")
        }
    }

    @Test
    fun modelsComeBackFromParcels() {
        // Eight dates 1 ms apart, so a field read into the wrong slot shows up as a mismatch.
        val date = List(8) { Date(1_700_000_000_000 + it) }
        // The expiration and billing-issue dates are null, so null fields in the parcel are
        // covered.
        fun entitlement(id: String) = EntitlementInfo(
            id, true, false, PeriodKind.TRIAL, date[0], date[1], null, StoreKind.AMAZON, "p_$id", "plan", true, date[2], null,
            OwnershipKind.FAMILY_SHARED, JSONObject().put("id", id), VerificationResult.VERIFIED,
        )
        // The primary dates map holds a null value, and the secondary map holds a String beside a
        // Date. The parcel must therefore keep both mixed and null map values.
        val info = CustomerInfo(
            EntitlementInfos(linkedMapOf("a" to entitlement("a"), "b" to entitlement("b")), VerificationResult.FAILED),
            linkedMapOf("x" to date[3], "y" to null), linkedMapOf("z" to date[4], "w" to "text"), date[5], 3, date[6], "owner",
            Uri.parse("https://example.com/manage"), date[7], JSONObject().put("k", 1), InfoSource.CACHE, true,
        )
        assertEquals(fields(info), fields(roundTrip(info, CustomerInfo.CREATOR)))

        val quantity = Quantity(3, "items")
        // One Detail with every field set, and one with both nullable fields null.
        for (value in listOf(Detail("t", "d", quantity), Detail("t", null, null))) {
            assertEquals(value, roundTrip(value, Detail.CREATOR))
        }
        val capabilities = Capabilities(true, false, true, false, false, true)
        assertEquals(capabilities, roundTrip(capabilities, Capabilities.CREATOR))
        val error = PurchasesError(PurchasesErrorCode.CustomerInfoError, "bad")
        assertEquals(error, roundTrip(error, PurchasesError.CREATOR))
        val price = Price("$1.99", "USD", 1_990_000)
        assertEquals(price, roundTrip(price, parcelableCreator<Price>()))

        // The list order is the type number that ParcelCreator takes: index 0 is CustomerInfo and
        // index 6 is PurchasesError.
        val classes = listOf(CustomerInfo::class, Capabilities::class, EntitlementInfo::class, EntitlementInfos::class,
            Detail::class, Quantity::class, PurchasesError::class)
        classes.forEachIndexed { type, kClass ->
            val array = ParcelCreator(type).newArray(3)
            // componentType checks that the array really is, for example, CustomerInfo[] rather
            // than Object[].
            assertEquals(listOf(kClass.java, 3), listOf(array.javaClass.componentType, array.size))
        }
    }
}
