/*
 * Tests the steps that run after a store call: posting a receipt, syncing purchases after a first
 * result, passing customer info to the app, and refreshing it. Each test gets a fresh
 * PurchasesServer and a Backend over it. The test then reads back what reached the server, the
 * backend's caches and trackers, the diagnostics file and the log. Recorder takes the place of the
 * app's callbacks and keeps every success and error in one list, in arrival order.
 */
package purchases

import android.util.Log
import app.diagnostics.PurchaseDiagnostics
import common.Result
import config.AppConfig
import config.LogConfig
import core.AppSettings
import core.Backend
import identity.IdentityManager
import interfaces.ReceiveCustomerInfoCallback
import network.PostReceiptResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standins.PurchasesServer
import tracking.DiagnosticsFileHelper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PurchasesFlowTest {
    private val server = PurchasesServer()
    /**
     * JUnit makes a new test object for each test, so server and backend never carry state from
     * one test to the next.
     */
    private val backend = Backend(server)

    private class Recorder : SyncCallback, ReceiveCustomerInfoCallback {
        val got = ArrayList<Any>()

        override fun onSuccess(customerInfo: CustomerInfo) { got += customerInfo }

        override fun onReceived(customerInfo: CustomerInfo) { got += customerInfo }

        override fun onError(error: PurchasesError) { got += error }
    }

    @After
    fun resetLevel() {
        // LogConfig.level is global, and the tests that raise or lower it rely on this reset.
        LogConfig.level = LogLevel.INFO
    }

    @Test
    fun postReceiptUpdatesTheCachesBeforeCompleting() {
        backend.pendingState.purchases += "p1"
        val response = PostReceiptResponse(arrayOf("p1"), server.customerInfo("app1"))
        var completed = false
        // The completion block holds the checks. They show that the token, the pending purchases,
        // the synced attributes and the cache were all updated before completion was called.
        PostReceiptCallback(true, backend, "app1", "store1", mapOf("k" to "v")) {
            assertEquals(listOf("app1"), backend.tokenTracker.recorded)
            assertTrue(backend.pendingState.purchases.isEmpty())
            assertEquals(mapOf("k" to "v") to listOf("p1"), backend.attributesManager.synced["store1"])
            assertSame(response.customerInfo, backend.customerInfoUpdater.cache["store1"])
            completed = true
        }(response)
        // Fails if the completion block was never called.
        assertTrue(completed)
        // With the first argument false, app2 is not added to the token tracker, which still lists
        // only app1.
        PostReceiptCallback(false, backend, "app2", "store1", emptyMap<String, Any>()) {}(response)
        assertEquals(listOf("app1"), backend.tokenTracker.recorded)
    }

    @Test
    fun syncAfterTheFirstStepReachesTheAppsCallback() {
        // This path is run with only the backend supplied and the other six arguments null.
        val diagnostics = PurchaseDiagnostics(null, null, null, null, null, null, backend)
        val firstError = PurchasesError(PurchasesErrorCode.CustomerInfoError, "first")
        val cached = server.customerInfo("u")
        // sync runs one continuation with a fresh Recorder and returns the single thing the app
        // got, so a second callback would make single() fail.
        fun sync(kind: Int, first: Any, products: Set<String>) =
            Recorder().also { PurchaseContinuation(diagnostics, "u", false, products, it, kind)(first) }.got.single()

        // With no products to sync, the first result passes through unchanged, whether it is an
        // error (kind 0) or customer info (kind 1).
        assertSame(firstError, sync(0, firstError, emptySet()))
        assertSame(cached, sync(1, cached, emptySet()))
        // With a product to sync, both kinds post it to the server and hand the app new customer
        // info, which is also cached under u. This holds even when kind 0 started from an error.
        for ((kind, first) in listOf(0 to firstError, 1 to cached)) {
            val synced = sync(kind, first, setOf("p$kind")) as CustomerInfo
            assertTrue("p$kind" in server.products.getValue("u"))
            assertSame(synced, backend.customerInfoUpdater.cache["u"])
        }
        server.failure = "down"
        // Once the server fails, kind 0 still reports its first error. Kind 1 reports the new
        // NetworkError carrying the server's message, down.
        assertSame(firstError, sync(0, firstError, setOf("p2")))
        assertEquals(PurchasesError(PurchasesErrorCode.NetworkError, "down"), sync(1, cached, setOf("p2")))
    }

    @Test
    fun customerInfoReachesTheAppAndIsTrackedOnlyWhenAsked() {
        val fileHelper = DiagnosticsFileHelper(RuntimeEnvironment.getApplication())
        val config = AppConfig(StoreType.AMAZON, null, null, AppSettings(true))
        // The dispatcher runs tasks inline, so diagnostics entries are written before each
        // continuation returns.
        val helper = CustomerInfoHelper(PurchaseDiagnostics(config, fileHelper, null, TaskDispatcher { it.run() }))
        val info = server.customerInfo("u")
        val error = PurchasesError(PurchasesErrorCode.NetworkError, "x")
        val app = Recorder()
        // Asked 350 ms ago, so the recorded response time must be at least 350.
        val asked = Date(System.currentTimeMillis() - 350)
        PurchaseContinuation(helper, true, asked, CacheFetchPolicy.FETCH_CURRENT, app)(CustomerInfoDataResult(Result.Success(info), true))
        PurchaseContinuation(helper, true, Date(), CacheFetchPolicy.CACHE_ONLY, app)(CustomerInfoDataResult(Result.Error(error), false))
        // Tracking is off here, so only the first two calls write entries, though all three reach
        // the app.
        PurchaseContinuation(helper, false, Date(), CacheFetchPolicy.CACHE_ONLY, app)(CustomerInfoDataResult(Result.Success(info), false))
        assertEquals(listOf(info, error, info), app.got)

        val entries = fileHelper.readEntries()
        assertEquals(listOf("get_customer_info_result", "get_customer_info_result"), entries.map { it.getString("event") })
        val (success, failure) = entries.map { it.getJSONObject("properties") }
        fun JSONObject.keySet() = keys().asSequence().toSet()
        assertEquals(setOf("fetch_policy", "verification_result", "had_unsynced_purchases_before", "response_time_millis"), success.keySet())
        // had_unsynced_purchases_before comes from the true flag of the first data result. The
        // verification result is recorded as NOT_REQUESTED.
        assertEquals(listOf("FETCH_CURRENT", "NOT_REQUESTED", true), listOf(success["fetch_policy"], success["verification_result"], success["had_unsynced_purchases_before"]))
        assertTrue(success.getLong("response_time_millis") >= 350)
        // The failure entry has no verification_result, and its message is a fixed text rather
        // than the error's own x.
        assertEquals(setOf("fetch_policy", "had_unsynced_purchases_before", "error_message", "error_code", "response_time_millis"), failure.keySet())
        assertEquals(listOf("Error performing request.", 10), listOf(failure["error_message"], failure["error_code"]))
    }

    @Test
    fun refreshFetchesTheCurrentUserOrCompletesAtOnceWhenDisabled() {
        server.grant("u1", "pro")
        val queued = ArrayList<Runnable>()
        val identity = IdentityManager("u1")
        fun diagnostics(enabled: Boolean) = PurchaseDiagnostics(
            AppConfig(StoreType.PLAY_STORE, null, null, AppSettings(enabled)), null, null, TaskDispatcher { queued += it },
            identity, null, backend,
        )
        val results = ArrayList<EmptyResult>()
        LogConfig.level = LogLevel.DEBUG
        // With refresh enabled, the work is queued on the dispatcher, and nothing is reported
        // until it runs.
        diagnostics(true).refreshCustomerInfo(false) { results += it }
        // The identity switches to u2 before the queued refresh runs, yet u1's cache gets the pro
        // entitlement. The user id is therefore taken when the refresh is requested.
        identity.appUserId = "u2"
        assertTrue(results.isEmpty())
        queued.single().run()
        assertEquals(listOf(EmptyResult.instance), results)
        assertEquals(setOf("pro"), backend.customerInfoUpdater.cache["u1"]!!.entitlements.entries.keys)
        val debug = ShadowLog.getLogsForTag("[Purchases] - DEBUG").single()
        assertEquals(listOf(Log.DEBUG, "(i) Refreshing customer info."), listOf(debug.type, debug.msg))

        diagnostics(false).refreshCustomerInfo(false) { results += it }
        // When disabled, it completes at once without queuing: there is still only one queued
        // task, and a second result has arrived.
        assertEquals(listOf(1, 2), listOf(queued.size, results.size))
        LogConfig.level = LogLevel.WARN
        // A null callback is accepted. At WARN no debug message is logged, so the count stays at
        // the two from the calls made at DEBUG.
        diagnostics(false).refreshCustomerInfo(false, null)
        assertEquals(2, ShadowLog.getLogsForTag("[Purchases] - DEBUG").size)
    }
}
