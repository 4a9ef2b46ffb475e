/*
 * Robolectric tests for FirebaseTaskRunnable, whose last constructor argument selects a job from 0
 * to 12 while the other arguments are that job's inputs. Each test runs one job with run() and
 * checks its side effects, the value passed to a callback, or the result or exception set on a
 * TaskCompletionSource. Most jobs are expected to put failures into the completion rather than let
 * them escape run; the intent job completes and then rethrows. Named Firebase apps are reused
 * across tests through the app helper.
 */
package firebase.runnable

import analyticsbridge.AnalyticsBridge
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import app.pricing.Price
import app.pricing.PricingEntry
import attributes.CollectionFlagAttribute
import attributes.ConsentFlagAttribute
import attributes.IdentifierAttribute
import audio.AudioSink
import audioevents.AudioListener
import autherrors.AuthErrors
import authimpl.AuthUserRecord
import billing.BillingConnector
import channels.ChannelPlugin
import channels.EventChannel
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import config.LogConfig
import coreplugin.InitializeResponse
import crashlytics.CrashlyticsBridge
import hostbridge.AppHandle
import hostbridge.ResultCallback
import hostbridge.ValueCallback
import intents.IntentHandler
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import lists.ItemCollection
import nav.Destination
import nav.NavController
import nav.NavGraph
import nav.NavigationHost
import nav.NavigationState
import nav.StateHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playback.PlaybackCollector
import playback.PlaybackController
import playback.Player
import purchases.Catalog
import purchases.CatalogItem
import purchases.LogLevel
import source.PeriodId
import standins.Analytics
import standins.Measurement
import timeline.Timeline
import tracking.PeriodQueueTracker
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class FirebaseTaskRunnableTest {
    /**
     * Test-wide options; the init test expects them back as apiKey, appId and projectId.
     */
    private val options = FirebaseOptions("key", "app-id", "project")

    /**
     * A fresh completion per check keeps one job's result from leaking into the next.
     */
    private fun completion() = TaskCompletionSource<Any?>()

    /**
     * Looks the named app up first and creates it only when that fails, so tests that use the same
     * name share a single app.
     */
    private fun app(name: String) =
        runCatching { FirebaseApp.getInstance(name) }.getOrElse { FirebaseApp.initializeApp(options, name) }

    @Test
    fun pricingEntriesBecomeListsUnderTheirIdentifiers() {
        // Existing keys: a is expected to be overwritten and z left alone.
        val target = linkedMapOf<String, Any?>("a" to "old", "z" to 1)
        var got: Map<String, Any?>? = null
        val one = Price("$1", "USD", 1_000_000)
        val two = Price("$2", "EUR", 2_000_000)
        // Two entries share identifier a and the later one wins, so a ends up holding only the EUR
        // price.
        val entries = listOf(PricingEntry("a", listOf(one)), PricingEntry("b", listOf(one, two)), PricingEntry("a", listOf(two)))
        FirebaseTaskRunnable(target, entries, ResultMapCallback { got = it }, 0).run()
        // The third Price argument comes back as amount_micros, as a Long.
        val oneMap = mapOf("formatted" to "$1", "amount_micros" to 1_000_000L, "currency_code" to "USD")
        val twoMap = mapOf("formatted" to "$2", "amount_micros" to 2_000_000L, "currency_code" to "EUR")
        assertEquals(mapOf("a" to listOf(twoMap), "z" to 1, "b" to listOf(oneMap, twoMap)), target)
        // The callback receives the very map that was filled, not a copy.
        assertSame(target, got)
    }

    @Test
    fun catalogReleasesAllButTheKeptItem() {
        val kept = CatalogItem("a")
        val other = CatalogItem("b")
        val unnamed = CatalogItem(null)
        val catalog = Catalog(linkedMapOf("a" to kept, "b" to other, "n" to unnamed))
        var updates = 0
        // Each release starts from a fresh store holding all three items and returns the ones
        // still loaded.
        fun release(keep: CatalogItem?): Set<CatalogItem> {
            val store = CatalogStore(linkedSetOf(kept, other, unnamed))
            FirebaseTaskRunnable(CatalogHolder(catalog), CatalogController(store, CatalogRefresher { updates++ }), keep, 1).run()
            return store.loaded
        }
        // Keeping kept leaves only it loaded.
        assertEquals(setOf(kept), release(kept))
        // With nothing to keep, the unnamed item is the one left loaded.
        assertEquals(setOf(unnamed), release(null))
        // Each release notifies the refresher once.
        assertEquals(2, updates)
    }

    @Test
    fun analyticsUserIdIsSetOrTheTaskFails() {
        val measurement = Measurement()
        val done = completion()
        // Kind 2 sets the analytics user id and completes with null.
        FirebaseTaskRunnable(AnalyticsBridge(Analytics(measurement)), "user-7", done, 2).run()
        assertEquals("user-7", measurement.userId)
        assertTrue(done.task.isSuccessful)
        assertNull(done.task.result)
        val failed = completion()
        // A null bridge is expected to fail the completion with NullPointerException rather than
        // throw from run.
        FirebaseTaskRunnable(null, "user-8", failed, 2).run()
        assertTrue(failed.task.exception is NullPointerException)
    }

    @Test
    fun idTokenIsFetchedForTheCurrentUser() {
        val auth = FirebaseAuth.getInstance(app("tokens"))
        val results = ArrayList<Any?>()
        // Gathers successes and errors in one list, in call order.
        val callback = object : ResultCallback {
            override fun success(result: Any?) { results += result }

            override fun error(error: Any?) { results += error }
        }
        fun fetch(forceRefresh: Boolean?) = FirebaseTaskRunnable(AppHandle("tokens"), callback, forceRefresh, 3).run()
        // Before any user exists, the fetch reports the no-current-user error.
        fetch(true)
        auth.currentUser = AuthUserRecord("tokens", "u1")
        // Tokens are u1 plus a count: the two non-forced fetches both get u1.1, and the forced one
        // after them gets u1.2.
        fetch(false)
        fetch(false)
        fetch(true)
        // A null forceRefresh is expected to end with the error built from a NullPointerException.
        fetch(null)
        assertEquals(AuthErrors.noCurrentUser(), results[0])
        assertEquals(listOf("u1.1", "u1.1", "u1.2"), results.subList(1, 4).map { (it as Map<*, *>)["token"] })
        assertEquals(AuthErrors.fromException(NullPointerException()), results[4])
    }

    @Test
    fun initializeResponseDescribesTheApp() {
        val firebaseApp = app("init")
        // A registered plugin contributes constants under its channel name, and its lambda
        // receives the app.
        FlutterFirebasePluginRegistry.registerPlugin("plugins.test/one") { mapOf("app" to it.b) }
        val done = completion()
        // Kind 4 builds an InitializeResponse for the app and completes with it.
        FirebaseTaskRunnable(null, firebaseApp, done, 4).run()
        val response = done.task.result as InitializeResponse
        assertEquals(
            listOf("init", mapOf("apiKey" to "key", "appId" to "app-id", "projectId" to "project"), true, mapOf("plugins.test/one" to mapOf("app" to "init"))),
            listOf(response.name, response.options, response.dataCollectionEnabled, response.pluginConstants),
        )
        // Once the app is marked deleted, the job fails the completion with IllegalStateException.
        firebaseApp.deleted = true
        val failed = completion()
        FirebaseTaskRunnable(null, firebaseApp, failed, 4).run()
        assertTrue(failed.task.exception is IllegalStateException)
    }

    @Test
    fun crashlyticsConstantsOnlyForTheDefaultApp() {
        // Kind 5 takes the bridge first and the app third, with the completion between them.
        fun constants(firebaseApp: FirebaseApp, bridge: CrashlyticsBridge?): Any? {
            val done = completion()
            FirebaseTaskRunnable(bridge, done, firebaseApp, 5).run()
            return done.task.result
        }
        val default = app(FirebaseApp.DEFAULT_NAME)
        // For the default app the flag comes from the bridge, false here.
        assertEquals(mapOf("isCrashlyticsCollectionEnabled" to false), constants(default, CrashlyticsBridge(false)))
        // Without a bridge the flag is expected to be true.
        assertEquals(mapOf("isCrashlyticsCollectionEnabled" to true), constants(default, null))
        // Any other app gets an empty map.
        assertEquals(emptyMap<String, Any?>(), constants(app("other"), CrashlyticsBridge(true)))
    }

    @Test
    fun messagingAutoInitIsSetAndReadBack() {
        val done = completion()
        // The enabled value is applied, then read back into isAutoInitEnabled.
        FirebaseTaskRunnable(null, mapOf("enabled" to false), done, 6).run()
        assertEquals(mapOf("isAutoInitEnabled" to false), done.task.result)
        assertFalse(FirebaseMessaging.getInstance().e.c())
        val failed = completion()
        // A missing enabled key fails the completion with NullPointerException.
        FirebaseTaskRunnable(null, emptyMap<String, Any>(), failed, 6).run()
        assertTrue(failed.task.exception is NullPointerException)
    }

    @Test
    fun deviceAttributesCarryTheDeviceIdentifier() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric lets the test write ANDROID_ID directly, and the job reads it back as the
        // identifier attribute.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-9")
        var got: Map<String, String?>? = null
        FirebaseTaskRunnable(null, app, AttributesCallback { got = it }, 7).run()
        // Both flag attributes are the string true, not a boolean.
        assertEquals(
            mapOf(IdentifierAttribute.instance.key to "device-9", CollectionFlagAttribute.instance.key to "true", ConsentFlagAttribute.instance.key to "true"),
            got,
        )
    }

    @Test
    fun intentIsHandledAndTheCompletionSetEvenWhenHandlingThrows() {
        val intent = Intent("open")
        val handled = ArrayList<Intent?>()
        val done = completion()
        // Kind 8 passes the intent to the handler and completes successfully.
        FirebaseTaskRunnable(IntentHandler { handled += it }, intent, done, 8).run()
        assertEquals(listOf(intent), handled)
        assertTrue(done.task.isSuccessful)
        val thrown = completion()
        // A throwing handler's exception still escapes run, but only after the completion has been
        // marked successful.
        assertThrows(IllegalStateException::class.java) {
            FirebaseTaskRunnable(IntentHandler { throw IllegalStateException() }, intent, thrown, 8).run()
        }
        assertTrue(thrown.task.isSuccessful)
    }

    @Test
    fun playbackQueueIsReplacedAndTheCurrentPeriodLookedUp() {
        val a = PeriodId("a")
        val b = PeriodId("b")
        // Both ids' uids are in the timeline, in queue order.
        val timeline = Timeline(listOf("a", "b"))
        val tracker = PeriodQueueTracker()
        // The player sits on period index 1, whose uid is b.
        val controller = PlaybackController(PlaybackCollector(Player(timeline, 1), tracker))
        // Kind 9 replaces the queue with a and b and sets b as reading.
        FirebaseTaskRunnable(controller, ItemCollection(listOf(a, b)), b, 9).run()
        // Playing is expected to become the first queued id. current is b because uid b is at
        // index 1 of the timeline, and period records that uid.
        assertEquals(listOf(listOf(a, b), a, b, b, "b"), listOf(tracker.queue.asList(), tracker.playing, tracker.reading, tracker.current, tracker.period.uid))
        // Every tracked id whose uid the timeline holds maps to it.
        assertEquals(mapOf(a to timeline, b to timeline), tracker.timelines)

        val next = Timeline(listOf("b"))
        controller.collector.player.timeline = next
        // An empty queue with null leaves playing, reading and current as they were, even though
        // index 1 is past the one-uid timeline, where findCurrent gives null.
        FirebaseTaskRunnable(controller, ItemCollection(emptyList()), null, 9).run()
        assertEquals(listOf(emptyList<Any>(), a, b, b), listOf(tracker.queue.asList(), tracker.playing, tracker.reading, tracker.current))
        // The rebuilt map drops a, whose uid the new timeline lacks, and keeps b.
        assertEquals(mapOf(b to next), tracker.timelines)
    }

    @Test
    fun audioReleaseTellsTheListenerAndShutsTheLastExecutorDown() {
        // A real 16-bit stereo track at 44,100 Hz, so the release has an initialized track to
        // release.
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44_100)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        val track = AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(4_096).build()
        val executor = Executors.newSingleThreadExecutor()
        // Two releases pending on a shared executor: the first must leave it running and the
        // second shut it down.
        AudioSink.releaseExecutor = executor
        AudioSink.pendingReleaseCount = 2
        var told = 0
        val handler = Handler(Looper.getMainLooper())
        // Kind 10 releases the track at once and posts the listener call to the handler, so told
        // is still 0 and one release remains pending.
        FirebaseTaskRunnable(track, handler, AudioListener { told++ }, 10).run()
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, 0, 1), listOf(track.state, told, AudioSink.pendingReleaseCount))
        // Draining the main looper delivers the posted listener call.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, told)
        assertFalse(executor.isShutdown)
        // The last pending release, with no listener, shuts the executor down and clears the
        // shared reference.
        FirebaseTaskRunnable(track, handler, null, 10).run()
        assertTrue(executor.isShutdown)
        assertNull(AudioSink.releaseExecutor)
    }

    @Test
    fun billingConnectReportsOnceAndLogsLateFinishes() {
        val connector = BillingConnector()
        val reported = ArrayList<Boolean>()
        val callback = ValueCallback { reported += it }
        // A call without a flag gets a fresh one, as a separate connection attempt.
        fun connect(responded: AtomicBoolean = AtomicBoolean()) = FirebaseTaskRunnable(connector, responded, callback, 11).run()
        // Raised to ERROR for these checks; the finally block restores INFO so other tests log as
        // before.
        LogConfig.level = LogLevel.ERROR
        try {
            val responded = AtomicBoolean()
            connect(responded)
            assertTrue(connector.connected)
            connect(responded)
            // An IllegalArgumentException is expected to be logged and reported, not thrown.
            connector.failure = IllegalArgumentException("bad")
            connect()
            connector.failure = IllegalStateException("boom")
            // An IllegalStateException is expected to escape run.
            assertThrows(IllegalStateException::class.java) { connect() }
        } finally {
            LogConfig.level = LogLevel.INFO
        }
        // The four connects yield three reports, all false.
        assertEquals(listOf(false, false, false), reported)
        val errors = ShadowLog.getLogsForTag("[Purchases] - ERROR")
        // The error tag holds the late-connect line and the failure line, each prefixed with
        // (store)(!) and logged at error level.
        assertEquals(
            listOf("(store)(!) Billing connected after a result was already sent.", "(store)(!) Billing connection failed: java.lang.IllegalArgumentException: bad"),
            errors.map { it.msg },
        )
        assertTrue(errors.all { it.type == Log.ERROR })
    }

    @Test
    fun navigationStoresSavedStateAndAlwaysRefreshes() {
        val controller = NavController(NavGraph())
        var refreshed = 0
        // Counts refreshes, so the test sees one per navigation.
        controller.listeners += { refreshed++ }
        val state = NavigationState(controller)
        val host = NavigationHost(StateHolder(state))
        val saved = Bundle()
        // Kind 12 navigates to home with saved state for destination 5: the route changes, the
        // controller is marked dirty, listeners refresh and the bundle is stored under 5.
        FirebaseTaskRunnable(host, "home", Destination(5, saved), 12).run()
        assertEquals(listOf("home", true, 1), listOf(state.currentRoute, controller.dirty, refreshed))
        assertSame(saved, controller.graph.stateStore.states[5])
        // Reset so the second run can show that it leaves dirty alone.
        controller.dirty = false
        // Without saved state the route still changes and listeners still refresh, but dirty stays
        // false and nothing is stored for 6.
        FirebaseTaskRunnable(host, "detail", Destination(6, null), 12).run()
        assertEquals(listOf("detail", false, 2, setOf(5)), listOf(state.currentRoute, controller.dirty, refreshed, controller.graph.stateStore.states.keys))
    }

    @Test
    fun channelSendsTheEventWhenThereIsAChannel() {
        val sent = ArrayList<List<Any?>>()
        // The channel's sender lambda records name, event, arguments and callback for each send.
        val channel = EventChannel({ name, event, arguments, callback -> sent += listOf(name, event, arguments, callback) }, "events")
        // The three-argument form sends the event through the plugin's channel with a null
        // callback.
        FirebaseTaskRunnable(ChannelPlugin(channel), "changed", mapOf("k" to 1)).run()
        // A plugin without a channel sends nothing.
        FirebaseTaskRunnable(ChannelPlugin(null), "changed", null).run()
        assertEquals(listOf(listOf("events", "changed", mapOf("k" to 1), null)), sent)
    }
}
