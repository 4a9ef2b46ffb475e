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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ParcelsTest {
    private fun bytes(value: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        return parcel.marshall().also { parcel.recycle() }
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun priceJsonRoundTripsAndDefaultsMissingFields() {
        val price = Price("$1.99", "USD", 1_990_000)
        val json = Json.encodeToString(PriceSerializer, price)
        assertEquals("""{"formatted":"$1.99","amount_micros":1990000,"currency_code":"USD"}""", json)
        assertEquals(price, Json.decodeFromString(PriceSerializer, json))
        assertEquals(Price("$1", "", 1_000_000), Json.decodeFromString(PriceSerializer, """{"formatted":"$1","amount_micros":1000000}"""))
    }

    @Test
    fun periodJsonRoundTripsAndRejectsUnknownUnits() {
        val period = Period(1, PeriodUnit.MONTH, "P1M")
        assertEquals(period, Json.decodeFromString(PeriodSerializer, Json.encodeToString(PeriodSerializer, period)))
        assertThrows(IllegalArgumentException::class.java) {
            Json.decodeFromString(PeriodSerializer, """{"value":2,"unit":"FORTNIGHT","iso8601":"P4W"}""")
        }
    }

    @Test
    fun modelsComeBackFromParcels() {
        val date = Date(1_700_000_000_000)
        fun entitlement(id: String) = EntitlementInfo(
            id, true, false, PeriodKind.TRIAL, date, date, null, StoreKind.AMAZON, "p_$id", null, true, null, date,
            OwnershipKind.FAMILY_SHARED, JSONObject().put("id", id), VerificationResult.VERIFIED,
        )
        val info = CustomerInfo(
            EntitlementInfos(linkedMapOf("a" to entitlement("a"), "b" to entitlement("b")), VerificationResult.VERIFIED),
            linkedMapOf("x" to date, "y" to null), linkedMapOf("z" to date, "w" to "text"), date, 3, date, "owner",
            Uri.parse("https://example.com/manage"), null, JSONObject().put("k", 1), InfoSource.CACHE, true,
        )
        val back = roundTrip(info, CustomerInfo.CREATOR)
        // Equal bytes when written again means every field came back equal.
        assertArrayEquals(bytes(info), bytes(back))
        assertEquals(listOf("a", "b"), back.entitlements.entries.keys.toList())
        assertEquals(listOf(info.primaryDates, info.secondaryDates, info.link, info.json.toString(), true),
            listOf(back.primaryDates, back.secondaryDates, back.link, back.json.toString(), back.flagged))

        val quantity = Quantity(3, "items")
        for (value in listOf(Detail("t", "d", quantity), Detail("t", null, null))) {
            assertEquals(value, roundTrip(value, Detail.CREATOR))
        }
        val capabilities = Capabilities(true, false, true, false, false, true)
        assertEquals(capabilities, roundTrip(capabilities, Capabilities.CREATOR))
        val error = PurchasesError(PurchasesErrorCode.CustomerInfoError, "bad")
        assertEquals(error, roundTrip(error, PurchasesError.CREATOR))
        val price = Price("$1.99", "USD", 1_990_000)
        assertEquals(price, roundTrip(price, parcelableCreator<Price>()))

        val classes = listOf(CustomerInfo::class, Capabilities::class, EntitlementInfo::class, EntitlementInfos::class,
            Detail::class, Quantity::class, PurchasesError::class)
        classes.forEachIndexed { type, kClass ->
            val array = ParcelCreator(type).newArray(3)
            assertEquals(listOf(kClass.java, 3), listOf(array.javaClass.componentType, array.size))
        }
    }
}
