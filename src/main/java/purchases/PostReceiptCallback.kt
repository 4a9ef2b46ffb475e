/*
 * Handles a receipt-post response by first updating backend state in order. It records the app
 * user id when identifyUser is set, clears pending state, marks attributes synced with the
 * response items and stores the customer info. Only then does it call onComplete, which is skipped
 * if an earlier step throws.
 */
package purchases

import core.Backend
import helpers.CollectionHelpers
import network.PostReceiptResponse

class PostReceiptCallback(
    val identifyUser: Boolean,
    val core: Backend,
    val appUserId: String,
    val storeUserId: String,
    val attributes: Map<*, *>,
    val onComplete: (PostReceiptResponse) -> Unit,
) : (PostReceiptResponse) -> Unit {
    override fun invoke(postReceiptResponse: PostReceiptResponse) {
        if (identifyUser) {
            core.tokenTracker.record(CollectionHelpers.wrap(appUserId))
        }
        core.pendingState.reset()
        val items = CollectionHelpers.asList(postReceiptResponse.responseItems)
        core.attributesManager.markSynced(storeUserId, attributes, items)
        core.customerInfoUpdater.update(storeUserId, postReceiptResponse.customerInfo)
        onComplete(postReceiptResponse)
    }
}
