/*
 * Robolectric tests for PurchaseDiagnostics, which the tests build in several ways. It acts as a
 * crash-file store laying out directories under the files dir, as an event tracker appending JSON
 * lines through DiagnosticsFileHelper, as a factory for EventUploader, and as a helper that merges
 * query outcomes. Tracking tests share one file helper on the test application's files dir and a
 * dispatcher that runs work inline, so every write and sync has finished before the next
 * assertion. Process names are faked through the ActivityManager shadow because the crash store's
 * directory name follows them.
 */
package app.diagnostics

import android.app.ActivityManager
import android.os.Process
import backend.BackendSource
import config.AppConfig
import context.ContextHolder
import core.AppSettings
import crash.CrashController
import crash.CrashExecutors
import crash.ReportingCoordinator
import deferred.LazyValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import outcome.Failed
import outcome.Outcome
import outcome.Succeeded
import purchases.DelegatingAdapter
import purchases.PurchasesError
import purchases.PurchasesErrorCode
import purchases.ReportSender
import purchases.StoreType
import purchases.TaskDispatcher
import scheduling.EventUploader
import scheduling.TaskScheduler
import session.AppSession
import standins.CrashReportUploader
import standins.PurchasesServer
import store.EventStorage
import store.HealthStore
import sync.SyncGuard
import tracking.DiagnosticsFileHelper
import tracking.DiagnosticsSynchronizer
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class PurchaseDiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Executor is a Java interface, so this lambda becomes an executor that runs each task on the
     * calling thread before execute returns.
     */
    private val direct = TaskDispatcher { it.run() }
    /**
     * One helper per test instance, so readEntries sees every entry the tracker appended during
     * this test.
     */
    private val fileHelper = DiagnosticsFileHelper(app)

    /**
     * Registers one running process with this process's pid and the given name, so code that looks
     * up its own process name gets it.
     */
    private fun setProcessName(name: String) {
        val process = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            processName = name
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /**
     * The store type decides which extras are added, and 38.1 and 24.2 come back as
     * play_store_version and play_services_version on play-store entries.
     */
    private fun tracker(store: StoreType) =
        PurchaseDiagnostics(AppConfig(store, "38.1", "24.2", AppSettings(true)), fileHelper, null, direct)

    /**
     * Turns each stored line's properties object into a Kotlin map so it compares with mapOf; map
     * equality ignores key order.
     */
    private fun properties() = fileHelper.readEntries().map { entry ->
        entry.getJSONObject("properties").let { json -> json.keys().asSequence().associateWith { json[it] } }
    }

    @Test
    fun crashFileStoreLaysOutItsDirectories() {
        // The space and colon become underscores in the directory name, as the my_app_1 path below
        // shows.
        setProcessName("my app:1")
        val base = File(app.filesDir, ".crashlytics.v3/my_app_1")
        // A plain file sits where the base directory belongs; the assertions expect construction
        // to replace it with the four directories.
        base.parentFile!!.mkdirs()
        base.writeText("a plain file")
        val store = PurchaseDiagnostics(app)
        for (name in listOf("open-sessions", "reports", "priority-reports", "native-reports")) {
            assertTrue(name, File(base, name).isDirectory)
        }
        // resolveFile nests under open-sessions, then the given subdirectory, then the name.
        assertEquals(File(base, "open-sessions/bank/f"), store.resolveFile("bank", "f"))
        File(app.filesDir, "legacy/a/b").mkdirs()
        // deleteLegacyFile takes a path relative to the files dir and removes it along with its
        // nested directories.
        store.deleteLegacyFile("legacy")
        assertFalse(File(app.filesDir, "legacy").exists())
        File(base, "tree/x").mkdirs()
        // deleteRecursively reports true once the tree and its nested directory are gone.
        assertTrue(PurchaseDiagnostics.deleteRecursively(File(base, "tree")))
        assertFalse(File(base, "tree").exists())

        // A 41-character name is expected to be replaced by a 40-character lower-case hex
        // directory name rather than used as is.
        setProcessName("p".repeat(41))
        PurchaseDiagnostics(app)
        assertEquals(1, File(app.filesDir, ".crashlytics.v3").list()!!.count { it.matches(Regex("[0-9a-f]{40}")) })

        // null becomes an empty list instead of throwing.
        assertEquals(emptyList<Any?>(), PurchaseDiagnostics.toList(null))
        val array = arrayOf<Any?>(1, 2)
        val list = PurchaseDiagnostics.toList(array)
        // A write to the array after the call shows up in the list, so toList wraps the array
        // rather than copying it.
        array[0] = 9
        assertEquals(listOf(9, 2), list)
    }

    @Test
    fun trackedEventsLandInTheFileWithTheStoresExtras() {
        // The second call passes neither code nor message, so those keys are expected to be left
        // out rather than stored as null.
        tracker(StoreType.PLAY_STORE).trackRestoreResult(3, "boom", 120)
        tracker(StoreType.PLAY_STORE).trackRestoreResult(null, null, 5)
        // Amazon entries get no store-version extras.
        tracker(StoreType.AMAZON).trackRestoreResult(4, "x", 6)
        assertEquals(
            listOf(
                mapOf("error_code" to 3, "error_message" to "boom", "response_time_millis" to 120, "play_store_version" to "38.1", "play_services_version" to "24.2"),
                mapOf("response_time_millis" to 5, "play_store_version" to "38.1", "play_services_version" to "24.2"),
                mapOf("error_code" to 4, "error_message" to "x", "response_time_millis" to 6),
            ),
            properties(),
        )
        val entry = fileHelper.readEntries().first()
        // The event name is the lower-cased enum name, and the session id is the process-wide
        // AppSession value.
        assertEquals(listOf("restore_purchases_result", AppSession.sessionId.toString()), listOf(entry["event"], entry["app_session_id"]))
    }

    @Test
    fun aSyncFollowsOnlyASuccessfulAppend() {
        // The server keeps every posted entry in diagnostics, so the test can count uploads.
        val server = PurchasesServer()
        val diagnostics = tracker(StoreType.AMAZON)
        // With the synchronizer as listener, each successful append triggers a sync through the
        // inline dispatcher.
        diagnostics.setListener(DiagnosticsSynchronizer(fileHelper, server, direct))
        diagnostics.trackAmazonPurchaseAttempt("p1", "SUCCESSFUL", null, null, 80)
        // After the sync the entry sits on the server and the file has been cleared.
        assertEquals(listOf("amazon_purchase_attempt"), server.diagnostics.map { it["event"] })
        assertTrue(fileHelper.readEntries().isEmpty())

        // A directory where the file goes makes the append throw.
        fileHelper.file.mkdirs()
        // The append fails, tracking does not throw, and no sync follows, so the server still
        // holds only the first upload.
        diagnostics.trackAmazonPurchaseAttempt("p1", null, null, null, 80)
        assertEquals(1, server.diagnostics.size)
    }

    @Test
    fun offlineEntitlementErrorsAndAmazonAttemptsCarryTheirValues() {
        val tracker = tracker(StoreType.AMAZON)
        val oneTime = "Offline entitlements are not supported for one time purchases. Found one time purchases. See for more info: https://rev.cat/offline-entitlements"
        val mapping = "Product entitlement mapping is required for offline entitlements. Skipping offline customer info calculation."
        // The reason depends on code and message together. Only the unsupported code with the
        // one-time message, and the customer-info code with the mapping message, get named
        // reasons; the other two pairs fall back to unknown.
        for ((code, message) in listOf(
            PurchasesErrorCode.UnsupportedError to oneTime, PurchasesErrorCode.CustomerInfoError to mapping,
            PurchasesErrorCode.UnsupportedError to mapping, PurchasesErrorCode.NetworkError to oneTime,
        )) {
            tracker.trackOfflineEntitlementError(PurchasesError(code, message))
        }
        tracker.trackAmazonPurchaseAttempt("p1", "FAILED", 7, "declined", 90)
        val tracked = properties()
        assertEquals(
            listOf("one_time_purchase_found", "no_entitlement_mapping_available", "unknown", "unknown"),
            tracked.take(4).map { it["offline_entitlement_error_reason"] },
        )
        // The stored error_message puts the code's description in front of the underlying message.
        assertEquals("The operation is not supported. Underlying error: $oneTime", tracked[0]["error_message"])
        // Attempt properties keep product, status, code, message and timing as passed, with no
        // store versions since the tracker is for Amazon.
        assertEquals(
            mapOf("product_id" to "p1", "request_status" to "FAILED", "error_code" to 7, "error_message" to "declined", "response_time_millis" to 90),
            tracked[4],
        )
    }

    @Test
    fun eventUploaderIsBuiltFromTheProvidedParts() {
        // Each part is a distinct instance, so the comparison below ties each provider to its
        // field; Executor {} discards tasks.
        val parts = listOf(BackendSource(), EventStorage(), TaskScheduler(), Executor {}, SyncGuard(), HealthStore())
        // Each provider returns its fixed part when read.
        val providers = parts.map { part -> LazyValue { part } }
        // The first argument wraps the app context, and get returns the built uploader.
        val uploader = PurchaseDiagnostics(ContextHolder(app), providers[0], providers[1], providers[2], providers[3], providers[4], providers[5])
            .get() as EventUploader
        // The time sources carry ids 29 and 28 in that order, which no provider supplies.
        assertEquals(
            listOf(app) + parts + listOf(29, 28),
            listOf(uploader.context, uploader.backendSource, uploader.eventStorage, uploader.taskScheduler, uploader.executor,
                uploader.syncGuard, uploader.healthStore, uploader.firstTimeSource.id, uploader.secondTimeSource.id),
        )
    }

    @Test
    fun dispatchResultsReportsTheFirstFailureOrTheLastValue() {
        val calls = ArrayList<Pair<String, Any?>>()
        // Each call builds fresh lists: requested holds the indices from 0 up to requested,
        // received holds the given outcomes, and the two callbacks log which one fired and with
        // what.
        fun dispatch(requested: Int, vararg received: Outcome) = PurchaseDiagnostics.dispatchResults(
            PurchaseDiagnostics(null, null, null, null, null, null, null), ArrayList(List(requested) { it }), arrayListOf(*received),
            { calls += "ended" to it }, { calls += "last" to it },
        )
        // One outcome for two requests: nothing fires until every request has its outcome.
        dispatch(2, Succeeded(1))
        assertTrue(calls.isEmpty())
        // Three outcomes with two failures: only the first failure, e1, is reported, and the
        // last-value callback stays silent.
        dispatch(3, Succeeded(1), Failed("e1"), Failed("e2"))
        // When all requests succeed, the last value, 2, is reported.
        dispatch(2, Succeeded(1), Succeeded(2))
        assertEquals(listOf("ended" to "e1", "last" to 2), calls)
    }

    @Test
    fun cachedCrashReportsAreSentOnlyWithSettings() {
        // The default crash store; sessionId and extras are directories it exposes as untyped
        // values.
        val store = PurchaseDiagnostics(app)
        // One cached report named r1 holding the bytes crash.
        File(store.sessionId as File, "r1").writeText("crash")
        val uploader = CrashReportUploader()
        // CrashExecutors runs tasks inline, so sending has finished when then returns.
        val controller = CrashController(store, ReportingCoordinator(store, uploader), CrashExecutors { it.run() })
        val adapter = DelegatingAdapter(ReportSender(controller))

        // With null settings, then still returns a successful task with a null result, sends
        // nothing, leaves reportsSent incomplete and logs one line under the Crashlytics tag.
        val skipped = adapter.then(null as AppSettings?)
        assertTrue(skipped.isSuccessful)
        assertNull(skipped.result)
        assertEquals(Pair(0, false), uploader.received.size to controller.reportsSent.task.isComplete)
        assertEquals("Received null app settings at app startup. Cannot send cached reports", ShadowLog.getLogsForTag("FirebaseCrashlytics").single().msg)

        (store.extras as File).delete()
        // The extras directory was just deleted. With settings present the report is uploaded
        // under its name, its file is removed, extras is made again and reportsSent completes.
        assertTrue(adapter.then(AppSettings(true)).isSuccessful)
        assertEquals("crash", String(uploader.received.getValue("r1")))
        assertFalse(File(store.sessionId as File, "r1").exists())
        assertTrue((store.extras as File).isDirectory)
        assertTrue(controller.reportsSent.task.isComplete)
    }
}
