/*
 * Runs as a deferred action. Kind 4 sends the captured value to onError, and any other kind casts
 * it to CustomerInfo, so the captured value must match its kind or the cast throws.
 */
package callbacks

import purchases.CustomerInfo
import purchases.PurchasesError
import purchases.SyncCallback

/** With nothing to sync, hands the app what the first step gave: its error (kind 4) or customer info (kind 5). */
class CapturingCallback(val kind: Int, val callback: SyncCallback, val captured: Any) : () -> Unit {
    override fun invoke() {
        if (kind == 4) callback.onError(captured as PurchasesError) else callback.onSuccess(captured as CustomerInfo)
    }
}
