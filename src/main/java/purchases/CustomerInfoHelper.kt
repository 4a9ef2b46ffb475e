/*
 * Declares the cache fetch policies, and a result that pairs customer info or an error with a flag
 * for unsynced purchases.
 */
package purchases

import app.diagnostics.PurchaseDiagnostics
import common.Result

class CustomerInfoHelper(val diagnosticsTracker: PurchaseDiagnostics?)

enum class CacheFetchPolicy { CACHE_ONLY, FETCH_CURRENT, CACHED_OR_FETCHED }

class CustomerInfoDataResult(
    val result: Result<CustomerInfo, PurchasesError>,
    val hadUnsyncedPurchasesBefore: Boolean,
)
