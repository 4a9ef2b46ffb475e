/*
 * Continues a purchase sync or a customer-info fetch once the previous step yields a value. Kinds
 * 0 and 1 take an error or a CustomerInfo and start a backend purchase sync whose callbacks
 * capture that value. Kind 2 takes a customer info result, may record a diagnostics event, and
 * hands the outcome to the caller's callback. The generic fields are set by the two constructors
 * and cast back in invoke, so each kind relies on the constructor that built it.
 */
package purchases

import callbacks.CapturingCallback
import common.Result
import common.filterNotNullValues
import core.Backend
import app.diagnostics.PurchaseDiagnostics
import tracking.DiagnosticsEvent
import handlers.CapturingHandler
import interfaces.ReceiveCustomerInfoCallback
import utils.between
import java.util.Date
import kotlin.time.Duration

// One class serves three callbacks; `kind` selects which one runs.
class PurchaseContinuation : (Any?) -> Any {
    val kind: Int
    val service: Any?
    val appUserId: Any?
    val restoring: Boolean
    val productIds: Any?
    val handler: Any?

    constructor(
        diagnostics: PurchaseDiagnostics,
        appUserId: String,
        restoring: Boolean,
        productIds: Set<*>,
        callback: SyncCallback,
        kind: Int,
    ) {
        this.kind = kind
        service = diagnostics
        this.appUserId = appUserId
        this.restoring = restoring
        this.productIds = productIds
        handler = callback
    }

    /**
     * Always builds kind 2 and reuses the generic fields: restoring holds the diagnostics flag,
     * appUserId the request date and productIds the cache fetch policy.
     */
    constructor(
        helper: CustomerInfoHelper,
        trackDiagnostics: Boolean,
        requestDate: Date,
        cacheFetchPolicy: CacheFetchPolicy,
        callback: ReceiveCustomerInfoCallback,
    ) {
        kind = 2
        service = helper
        restoring = trackDiagnostics
        appUserId = requestDate
        productIds = cacheFetchPolicy
        handler = callback
    }

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                // Error path: the error is captured in the callbacks passed to the sync, together
                // with the caller's SyncCallback.
                val error = p1 as PurchasesError
                val backend = (service as PurchaseDiagnostics).listener as Backend
                val callback = handler as SyncCallback
                backend.syncPurchases(
                    appUserId as String,
                    restoring,
                    productIds as Set<*>,
                    CapturingCallback(4, callback, error),
                    CapturingHandler(15, callback, error),
                    SyncStep(callback, 2),
                )
            }
            1 -> {
                // Success path: the CustomerInfo is captured for the sync's first callback, while
                // the other two steps take only the SyncCallback.
                val customerInfo = p1 as CustomerInfo
                val backend = (service as PurchaseDiagnostics).listener as Backend
                val callback = handler as SyncCallback
                backend.syncPurchases(
                    appUserId as String,
                    restoring,
                    productIds as Set<*>,
                    CapturingCallback(5, callback, customerInfo),
                    SyncStep(callback, 3),
                    SyncStep(callback, 4),
                )
            }
            else -> {
                val dataResult = p1 as CustomerInfoDataResult
                val result = dataResult.result
                val customerInfoHelper = service as CustomerInfoHelper
                // An event is tracked only when the flag was set and the helper has a tracker, but
                // the result reaches the callback either way.
                if (restoring) {
                    val diagnostics = customerInfoHelper.diagnosticsTracker
                    if (diagnostics != null) {
                        // Measures elapsed time from the stored request date to now; a request
                        // made 350 ms ago reports response_time_millis 350.
                        val responseTime = Duration.between(appUserId as Date, Date())
                        val customerInfo = when (result) {
                            is Result.Success -> result.value
                            is Result.Error -> null
                        }
                        val error = when (result) {
                            is Result.Success -> null
                            is Result.Error -> result.value
                        }
                        // A success fills only verification_result, and an error fills only
                        // error_message and error_code. filterNotNullValues drops the empty
                        // entries, including a missing verification.
                        val verificationResult = customerInfo?.entitlements?.verification
                        val errorMessage = error?.code?.description
                        val errorCode = error?.code?.numericCode
                        diagnostics.trackEvent(
                            DiagnosticsEvent.GET_CUSTOMER_INFO_RESULT,
                            mapOf(
                                "fetch_policy" to (productIds as CacheFetchPolicy).name,
                                "verification_result" to verificationResult?.name,
                                "had_unsynced_purchases_before" to dataResult.hadUnsyncedPurchasesBefore,
                                "error_message" to errorMessage,
                                "error_code" to errorCode,
                                "response_time_millis" to responseTime.inWholeMilliseconds,
                            ).filterNotNullValues(),
                        )
                    }
                }
                (handler as ReceiveCustomerInfoCallback).let { block ->
                    when (result) {
                        is Result.Success -> block.onReceived(result.value)
                        is Result.Error -> block.onError(result.value)
                    }
                }
            }
        }
        // Every kind returns Unit, and results are delivered through the callbacks.
        return Unit
    }
}
