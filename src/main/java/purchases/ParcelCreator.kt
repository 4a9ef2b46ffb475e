/*
 * Rebuilds purchase model objects from a Parcel, with type choosing the class: types 0 to 5 map to
 * the listed classes, and any other type maps to PurchasesError, in both newArray and
 * createFromParcel. Each branch reads fields in a fixed order that must match exactly how the
 * object was written; a mismatch shifts every later read. Nested objects are read through their
 * own CREATOR, which consumes their fields in place from the same parcel.
 */
package purchases

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.LinkedHashMap

class ParcelCreator(val type: Int) : Parcelable.Creator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> = when (type) {
        0 -> arrayOfNulls<CustomerInfo>(size)
        1 -> arrayOfNulls<Capabilities>(size)
        2 -> arrayOfNulls<EntitlementInfo>(size)
        3 -> arrayOfNulls<EntitlementInfos>(size)
        4 -> arrayOfNulls<Detail>(size)
        5 -> arrayOfNulls<Quantity>(size)
        else -> arrayOfNulls<PurchasesError>(size)
    } as Array<Any?>

    /**
     * Enum fields travel as names, and valueOf throws IllegalArgumentException on an unknown name.
     * The reads marked !! throw NullPointerException when the string is null, and this includes
     * the JSON fields.
     */
    override fun createFromParcel(parcel: Parcel): Any = when (type) {
        0 -> {
            val entitlements = EntitlementInfos.CREATOR.createFromParcel(parcel)
            // Each map is written as a count followed by that many key and value pairs.
            // LinkedHashMap keeps the read order, and a repeated key keeps only its last value.
            val primaryCount = parcel.readInt()
            val primaryDates = LinkedHashMap<String?, Serializable?>(primaryCount)
            for (index in 0 until primaryCount) {
                primaryDates[parcel.readString()] = parcel.readSerializable()
            }
            val secondaryCount = parcel.readInt()
            val secondaryDates = LinkedHashMap<String?, Serializable?>(secondaryCount)
            for (index in 0 until secondaryCount) {
                secondaryDates[parcel.readString()] = parcel.readSerializable()
            }
            val issuedAt = parcel.readSerializable() as Date?
            val version = parcel.readInt()
            val createdAt = parcel.readSerializable() as Date?
            val ownerId = parcel.readString()
            val link = parcel.readParcelable<Uri>(CustomerInfo::class.java.classLoader)
            val startedAt = parcel.readSerializable() as Date?
            val json = JSONObject(parcel.readString()!!)
            val source = InfoSource.valueOf(parcel.readString()!!)
            // Booleans travel as ints, and any non-zero value means true.
            val flagged = parcel.readInt() != 0
            CustomerInfo(
                entitlements,
                primaryDates,
                secondaryDates,
                issuedAt,
                version,
                createdAt,
                ownerId,
                link,
                startedAt,
                json,
                source,
                flagged,
            )
        }
        1 -> Capabilities(
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
        )
        2 -> EntitlementInfo(
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            PeriodKind.valueOf(parcel.readString()!!),
            parcel.readSerializable() as Date?,
            parcel.readSerializable() as Date?,
            parcel.readSerializable() as Date?,
            StoreKind.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readSerializable() as Date?,
            parcel.readSerializable() as Date?,
            OwnershipKind.valueOf(parcel.readString()!!),
            JSONObject(parcel.readString()!!),
            VerificationResult.valueOf(parcel.readString()!!),
        )
        3 -> {
            // The count is followed by that many key and EntitlementInfo pairs, and the
            // verification name comes after all of them.
            val count = parcel.readInt()
            val entries = LinkedHashMap<String?, EntitlementInfo>(count)
            for (index in 0 until count) {
                entries[parcel.readString()] = EntitlementInfo.CREATOR.createFromParcel(parcel)
            }
            EntitlementInfos(
                entries,
                VerificationResult.valueOf(parcel.readString()!!),
            )
        }
        4 -> Detail(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else Quantity.CREATOR.createFromParcel(parcel),
        )
        5 -> Quantity(
            parcel.readInt(),
            parcel.readString(),
        )
        else -> PurchasesError(
            PurchasesErrorCode.valueOf(parcel.readString()!!),
            parcel.readString(),
        )
    }
}
