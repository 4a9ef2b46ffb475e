// Stand-in for the purchases backend server, which can't be reached here. It keeps what is posted
// per user and answers from it: unpaid (no active entitlement) unless grant() was called.
package standins

import org.json.JSONArray
import org.json.JSONObject
import purchases.CustomerInfo
import purchases.EntitlementInfo
import purchases.EntitlementInfos
import purchases.InfoSource
import purchases.OwnershipKind
import purchases.PeriodKind
import purchases.StoreType
import purchases.VerificationResult
import network.PostReceiptResponse
import java.io.IOException
import java.util.Date

/**
 * Each request throws IOException while failure is set, before recording anything; product ids are
 * kept per user in posting order, and every granted entitlement comes back active, with both its
 * dates set to the call time.
 */
class PurchasesServer {
    val products = HashMap<String, MutableSet<String>>()
    val diagnostics = ArrayList<JSONObject>()
    private val granted = HashMap<String, MutableSet<String>>()

    /** When set, every request fails with this message. */
    var failure: String? = null

    fun grant(appUserId: String, entitlement: String) {
        granted.getOrPut(appUserId) { LinkedHashSet() } += entitlement
    }

    fun postReceipt(appUserId: String, productIds: List<String>): PostReceiptResponse {
        answer()
        products.getOrPut(appUserId) { LinkedHashSet() } += productIds
        return PostReceiptResponse(productIds.toTypedArray(), customerInfo(appUserId))
    }

    fun customerInfo(appUserId: String): CustomerInfo {
        answer()
        val now = Date()
        val owned = products[appUserId].orEmpty()
        val entries = LinkedHashMap<String?, EntitlementInfo>()
        for (id in granted[appUserId].orEmpty()) {
            entries[id] = EntitlementInfo(
                id, true, true, PeriodKind.NORMAL, now, now, null, StoreType.PLAY_STORE, owned.firstOrNull(), null,
                false, null, null, OwnershipKind.PURCHASED, JSONObject(), VerificationResult.NOT_REQUESTED,
            )
        }
        val json = JSONObject().put("app_user_id", appUserId).put("products", JSONArray(owned))
        return CustomerInfo(
            EntitlementInfos(entries, VerificationResult.NOT_REQUESTED), emptyMap(), emptyMap(), now, 3, now,
            appUserId, null, null, json, InfoSource.SERVER, false,
        )
    }

    fun postDiagnostics(entries: List<JSONObject>) {
        answer()
        diagnostics += entries
    }

    private fun answer() {
        failure?.let { throw IOException(it) }
    }
}
