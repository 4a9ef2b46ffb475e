/*
 * Wraps the server with four caches created alongside it: token tracker, pending purchases, synced
 * attributes and customer info. syncPurchases drives one post: it marks the IDs pending, posts
 * them, and hands the response to PostReceiptCallback.
 */
package core

import attributes.AttributesManager
import purchases.CustomerInfo
import purchases.CustomerInfoUpdater
import purchases.PostReceiptCallback
import purchases.PurchasesError
import purchases.PurchasesErrorCode
import standins.PurchasesServer
import store.PendingState
import tracking.TokenTracker
import java.io.IOException

/** The app's client of the purchases backend, with the caches its answers update. */
class Backend(val server: PurchasesServer) {
    val tokenTracker = TokenTracker()
    val pendingState = PendingState()
    val attributesManager = AttributesManager()
    val customerInfoUpdater = CustomerInfoUpdater()

    /**
     * Posts [productIds] for the user. With none, [onNothingToSync] runs; otherwise the caches are
     * updated from the answer before [onSuccess] gets its customer info, or [onError] the failure.
     * A restore identifies the user with the store account's purchases.
     */
    fun syncPurchases(
        appUserId: String,
        restoring: Boolean,
        productIds: Set<*>,
        onNothingToSync: () -> Unit,
        onError: (PurchasesError) -> Unit,
        onSuccess: (CustomerInfo) -> Unit,
    ) {
        // An empty set returns early, so nothing is marked pending and the server is never called.
        if (productIds.isEmpty()) return onNothingToSync()
        // The IDs are marked pending before the post, so they stay marked even when the post
        // throws.
        pendingState.purchases.addAll(productIds)
        val response = try {
            // Each ID goes to the server as its toString text.
            server.postReceipt(appUserId, productIds.map { it.toString() })
        } catch (e: IOException) {
            // Only an IOException becomes a NetworkError carrying its message; any other exception
            // propagates to the caller.
            return onError(PurchasesError(PurchasesErrorCode.NetworkError, e.message))
        }
        // The user ID fills both ID parameters of the callback, and no attributes are passed.
        PostReceiptCallback(restoring, this, appUserId, appUserId, emptyMap<String, Any?>()) {
            onSuccess(it.customerInfo)
        }.invoke(response)
    }
}
