/*
 * A Runnable that fetches the user's customer info from the server and stores it in the backend's
 * cache.
 */
package customer

import app.diagnostics.PurchaseDiagnostics
import core.Backend
import purchases.CompletionCallback
import purchases.EmptyResult

/** Fetches the user's customer info through the diagnostics' Backend into its cache, then completes. */
class RefreshTask(
    val diagnostics: PurchaseDiagnostics,
    val appUserId: String,
    val callback: CompletionCallback?,
    val flag: Boolean,
) : Runnable {
    override fun run() {
        try {
            // The diagnostics' listener must be a Backend, or this cast throws.
            val backend = diagnostics.listener as Backend
            backend.customerInfoUpdater.update(appUserId, backend.server.customerInfo(appUserId))
        } finally {
            // Because this runs in finally, the callback fires even when the cast or fetch throws,
            // and the exception still propagates.
            callback?.invoke(EmptyResult.instance)
        }
    }
}
