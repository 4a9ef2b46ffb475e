/*
 * Ignores the error it is invoked with and always reports the error captured when it was built.
 */
package handlers

import purchases.PurchasesError
import purchases.SyncCallback

/** A sync that failed after a failed first step reports the first step's error. */
class CapturingHandler(val kind: Int, val callback: SyncCallback, val error: PurchasesError) : (PurchasesError) -> Unit {
    override fun invoke(p1: PurchasesError) = callback.onError(error)
}
