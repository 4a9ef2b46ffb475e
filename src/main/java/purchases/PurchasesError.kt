/*
 * Makes a purchases error parcelable as its code's name followed by the optional message, and
 * lists the error codes, each with a number and a description.
 */
package purchases

import android.os.Parcel
import android.os.Parcelable

data class PurchasesError(val code: PurchasesErrorCode, val underlyingMessage: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code.name)
        dest.writeString(underlyingMessage)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = ParcelCreator(6) as Parcelable.Creator<PurchasesError>
    }
}

/**
 * numericCode is separate from the ordinal, so NetworkError has ordinal 1 but code 10. The parcel
 * stores the name, so neither number is written.
 */
enum class PurchasesErrorCode(val numericCode: Int, val description: String) {
    UnknownError(0, "Unknown error."),
    NetworkError(10, "Error performing request."),
    UnsupportedError(11, "The operation is not supported."),
    CustomerInfoError(12, "There was a problem related to the customer info."),
}
