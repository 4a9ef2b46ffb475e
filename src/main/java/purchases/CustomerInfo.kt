/*
 * Flattens a user's purchase state into a Parcel. CustomerInfo writes its entitlements first, then
 * two counted date maps, the remaining fields, and its JSON as text. EntitlementInfos and
 * EntitlementInfo follow the same pattern, and each type's CREATOR comes from a ParcelCreator
 * picked by number. A Parcel is read back in the order it was written, so reading must follow this
 * exact sequence.
 */
package purchases

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/** A user's purchase state as the backend last reported it. */
class CustomerInfo(
    val entitlements: EntitlementInfos,
    val primaryDates: Map<String?, Serializable?>,
    val secondaryDates: Map<String?, Serializable?>,
    val issuedAt: Date?,
    val version: Int,
    val createdAt: Date?,
    val ownerId: String?,
    val link: Uri?,
    val startedAt: Date?,
    val json: JSONObject,
    val source: InfoSource,
    val flagged: Boolean,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Entitlements are written inline, without a class name, so the reader must rebuild them
        // before anything else.
        entitlements.writeToParcel(dest, flags)
        // Both maps share one layout, a size followed by a key and value per entry; two entries
        // write 2, key, value, key, value.
        for (dates in listOf(primaryDates, secondaryDates)) {
            dest.writeInt(dates.size)
            dates.forEach { (key, value) ->
                dest.writeString(key)
                dest.writeSerializable(value)
            }
        }
        // Dates and map values travel as Serializable, and writeSerializable accepts null.
        dest.writeSerializable(issuedAt)
        dest.writeInt(version)
        dest.writeSerializable(createdAt)
        dest.writeString(ownerId)
        // writeParcelable records the Uri's class name before its contents and also accepts null.
        dest.writeParcelable(link, flags)
        dest.writeSerializable(startedAt)
        // The JSON is written as compact text, so it has to be parsed again when read.
        dest.writeString(json.toString())
        // Enums are written by name, so reordering the constants keeps old parcels readable but
        // renaming them does not.
        dest.writeString(source.name)
        // Booleans are written as ints, 1 for true and 0 for false.
        dest.writeInt(if (flagged) 1 else 0)
    }

    companion object {
        /**
         * Parcel finds a type's reader through a static CREATOR field; JvmField makes this one
         * static, and the cast picks creator 0.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(0) as Parcelable.Creator<CustomerInfo>
    }
}

class EntitlementInfos(val entries: Map<String?, EntitlementInfo>, val verification: VerificationResult) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the entry count, then each key followed by that entitlement's fields inline; the
        // verification name comes last.
        dest.writeInt(entries.size)
        entries.forEach { (key, value) ->
            dest.writeString(key)
            value.writeToParcel(dest, flags)
        }
        dest.writeString(verification.name)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(3) as Parcelable.Creator<EntitlementInfos>
    }
}

class EntitlementInfo(
    val identifier: String?,
    val isActive: Boolean,
    val willRenew: Boolean,
    val periodKind: PeriodKind,
    val latestPurchaseDate: Date?,
    val originalPurchaseDate: Date?,
    val expirationDate: Date?,
    val store: StoreKind,
    val productIdentifier: String?,
    val productPlanIdentifier: String?,
    val isSandbox: Boolean,
    val unsubscribeDetectedAt: Date?,
    val billingIssueDetectedAt: Date?,
    val ownershipKind: OwnershipKind,
    val rawData: JSONObject,
    val verification: VerificationResult,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written in declaration order, and the nullable strings and dates may be null.
        dest.writeString(identifier)
        dest.writeInt(if (isActive) 1 else 0)
        dest.writeInt(if (willRenew) 1 else 0)
        dest.writeString(periodKind.name)
        dest.writeSerializable(latestPurchaseDate)
        dest.writeSerializable(originalPurchaseDate)
        dest.writeSerializable(expirationDate)
        dest.writeString(store.name)
        dest.writeString(productIdentifier)
        dest.writeString(productPlanIdentifier)
        dest.writeInt(if (isSandbox) 1 else 0)
        dest.writeSerializable(unsubscribeDetectedAt)
        dest.writeSerializable(billingIssueDetectedAt)
        dest.writeString(ownershipKind.name)
        dest.writeString(rawData.toString())
        dest.writeString(verification.name)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(2) as Parcelable.Creator<EntitlementInfo>
    }
}

enum class InfoSource { SERVER, CACHE, OFFLINE }

enum class PeriodKind { NORMAL, INTRO, TRIAL, PREPAID }

enum class OwnershipKind { PURCHASED, FAMILY_SHARED, UNKNOWN }

enum class VerificationResult { NOT_REQUESTED, VERIFIED, VERIFIED_ON_DEVICE, FAILED }

/** The store a purchase was made in. */
enum class StoreType { PLAY_STORE, APP_STORE, AMAZON, PROMOTIONAL, UNKNOWN_STORE }

/**
 * StoreKind is just another name for StoreType, so both share one set of values.
 */
typealias StoreKind = StoreType
