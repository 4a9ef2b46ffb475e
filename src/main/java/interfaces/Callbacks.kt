/*
 * Declares the callbacks that receive offerings or customer info, each with a success path and an
 * error path. OfferingsListener only renames the offerings callback.
 */
package interfaces

import purchases.CustomerInfo
import purchases.Offerings
import purchases.PurchasesError

interface ReceiveOfferingsCallback {
    fun onReceived(offerings: Offerings)

    fun onError(error: PurchasesError)
}

/** The app's listener for offerings. */
interface OfferingsListener : ReceiveOfferingsCallback

/** The app's callback for customer info. */
interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)

    fun onError(error: PurchasesError)
}
