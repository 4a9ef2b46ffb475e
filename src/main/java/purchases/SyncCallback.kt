/*
 * Carries a sync's outcome to the app's callback, with SyncStep choosing error or success by its
 * kind.
 */
package purchases

/** The app's callback for a sync. */
interface SyncCallback {
    fun onSuccess(customerInfo: CustomerInfo)

    fun onError(error: PurchasesError)
}

/** Hands a sync's outcome to the app: kind 3 is the error step, kinds 2 and 4 the success steps. */
class SyncStep(val callback: SyncCallback, val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Every kind other than 3 casts to CustomerInfo, so a mismatched argument throws
        // ClassCastException.
        if (kind == 3) callback.onError(p1 as PurchasesError) else callback.onSuccess(p1 as CustomerInfo)
    }
}
