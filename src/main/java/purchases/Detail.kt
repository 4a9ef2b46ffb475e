/*
 * Makes three value types parcelable: a detail with an optional quantity, the quantity itself, and
 * a set of six capability flags. Each writes its fields in declaration order and gets its CREATOR
 * from a numbered ParcelCreator, so the reader must consume fields in the same order.
 */
package purchases

import android.os.Parcel
import android.os.Parcelable

data class Detail(val title: String?, val description: String?, val quantity: Quantity?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        // A 0 or 1 presence marker comes before the quantity, so a null quantity writes only the
        // marker; Quantity(3, "GB") writes 1, then 3, then "GB".
        dest.writeInt(if (quantity == null) 0 else 1)
        // The quantity's fields follow inline without a class name, so the reader relies on the
        // marker to know whether they are there.
        quantity?.writeToParcel(dest, flags)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(4) as Parcelable.Creator<Detail>
    }
}

data class Quantity(val amount: Int, val unit: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(amount)
        dest.writeString(unit)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(5) as Parcelable.Creator<Quantity>
    }
}

/** What the store lets this app do. */
data class Capabilities(
    val canPurchase: Boolean,
    val canSubscribe: Boolean,
    val canRestore: Boolean,
    val canUpgrade: Boolean,
    val canUseOffers: Boolean,
    val canManage: Boolean,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Always writes exactly six ints in this fixed order; with only canPurchase true, the
        // output is 1, 0, 0, 0, 0, 0.
        for (flag in listOf(canPurchase, canSubscribe, canRestore, canUpgrade, canUseOffers, canManage)) {
            dest.writeInt(if (flag) 1 else 0)
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(1) as Parcelable.Creator<Capabilities>
    }
}
