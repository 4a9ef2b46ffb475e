/*
 * Runs one of thirteen background jobs: Firebase Auth, Analytics, Core, Crashlytics and Messaging
 * calls, building pricing and device-attribute maps, releasing catalog items, audio-track cleanup,
 * playback-queue and navigation-state updates, a guarded billing connection and a channel send.
 * The constructor stores a kind number and three untyped slots, and run casts each slot to
 * whatever that kind expects. Most Firebase jobs report through a TaskCompletionSource, setting
 * either a result or the caught exception. The billing job reports at most once through a shared
 * AtomicBoolean and logs any later report through a level-filtered logger.
 */
package firebase.runnable

import analyticsbridge.AnalyticsBridge
import android.app.Application
import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import app.pricing.PricingEntry
import attributes.CollectionFlagAttribute
import attributes.ConsentFlagAttribute
import attributes.IdentifierAttribute
import audio.AudioSink
import audioevents.AudioListener
import autherrors.AuthErrors
import billing.BillingConnector
import billingmessages.ExceptionMessage
import callbacks.ListenerRunnable
import channels.ChannelPlugin
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import conversion.EntryConverter
import coreplugin.CorePlugin
import coreplugin.InitializeResponse
import crashlytics.CrashlyticsBridge
import device.DeviceInfo
import hostbridge.AppHandle
import hostbridge.ResultCallback
import hostbridge.UserLookup
import hostbridge.ValueCallback
import intents.IntentHandler
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.util.AbstractMap
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import lists.FrozenItemList
import lists.ItemCollection
import config.LogIntent
import config.LogIntentMapping
import config.LogHandlers
import config.LogConfig
import maps.SizedMap
import mapsupport.CatalogKeys
import mapsupport.MapCopies
import nav.Destination
import nav.NavigationHost
import playback.PlaybackController
import purchases.CatalogItem
import purchases.ConnectionMessage
import purchases.LogFormat
import purchases.LogLevel
import source.PeriodId
import timeline.Period
import tokenconversion.TokenConverter
import tracking.PeriodQueueTracker
import updates.UpdateListener

// Runs one of several background jobs, selected by kind.
class FirebaseTaskRunnable : Runnable {
    /**
     * Chooses the branch of run; values 0 to 12 have their own branch and every other value,
     * including the 13 set by the channel constructor, falls through to the channel send.
     */
    @JvmField
    val kind: Int

    /**
     * The three slots below have no fixed meaning: each kind casts them to different types, so a
     * caller must pass exactly the types its kind expects or run fails with a ClassCastException.
     */
    @JvmField
    val target: Any?

    @JvmField
    val payload: Any?

    @JvmField
    val callback: Any?

    constructor(target: Any?, payload: Any?, callback: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.callback = callback
    }

    /**
     * Builds the channel-send job; kind 13 has no case of its own, so run takes the else branch.
     */
    constructor(target: ChannelPlugin?, payload: String?, callback: Map<*, *>?) {
        this.kind = 13
        this.target = target
        this.payload = payload
        this.callback = callback
    }

    /**
     * Each branch reads only the slots its kind needs; unchecked generic casts are not checked at
     * run time, so a wrongly typed list or map fails later, when its elements are used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val entries = payload as List<PricingEntry>
                // Each entry becomes a pair of its identifier value and its converted list; if two
                // entries share an identifier, putAll keeps the later one.
                val pairs = entries.map { entry ->
                    Pair(entry.identifier().value(), EntryConverter.toList(entry))
                }
                val map = target as LinkedHashMap<String, Any?>
                // The caller's map is filled in place and the same instance is passed to the
                // callback.
                map.putAll(pairs)
                (callback as ResultMapCallback).invoke(map)
            }

            // Releases every catalog item except the one passed as callback, then tells the
            // refresher's listener. With a null callback the compared identifier is null, so every
            // item with a non-null identifier is released.
            1 -> {
                val catalog = (target as CatalogHolder).catalog
                // Keys that no longer resolve to an item are dropped by mapNotNull rather than
                // failing.
                val items = CatalogKeys.keysOf(catalog).mapNotNull { key -> catalog.find(key) }
                val others = items.filter { item ->
                    item.identifier != (callback as CatalogItem?)?.identifier
                }
                val controller = payload as CatalogController
                val store = controller.store
                for (item in others) {
                    store.release(item)
                }
                val refresher = controller.refresher
                (refresher.listener as UpdateListener).onUpdated()
            }

            // A null bridge makes the !! throw inside the try, so the failure reaches the task as
            // an exception instead of escaping run.
            2 -> {
                val bridge = target as AnalyticsBridge?
                val userId = payload as String?
                val completion = callback as TaskCompletionSource<Any?>
                try {
                    val analytics = bridge!!.analytics
                    analytics.a.zzo(userId)
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Reports to a ResultCallback rather than a task: a missing current user gives the
            // no-current-user error without calling Auth.
            3 -> {
                val forceRefresh = callback as Boolean?
                val user = UserLookup.currentUser(target as AppHandle?)
                val result = payload as ResultCallback
                if (user == null) {
                    result.error(AuthErrors.noCurrentUser())
                } else {
                    try {
                        // The !! sits inside the try, so a null force-refresh flag is reported
                        // through AuthErrors.fromException.
                        val refresh: Boolean = forceRefresh!!
                        result.success(
                            TokenConverter.toResult(
                                Tasks.await(
                                    FirebaseAuth.getInstance(FirebaseApp.getInstance(user.appName))
                                        .i(user, refresh)
                                )
                            )
                        )
                    } catch (e: Exception) {
                        // Tasks.await blocks and throws if called on the main thread; that
                        // failure, like any Auth failure, ends up here.
                        result.error(AuthErrors.fromException(e))
                    }
                }
            }

            // Builds the initialize response for one app; any failure, including a null app, is
            // set on the task.
            4 -> {
                val app = payload as FirebaseApp?
                val completion = callback as TaskCompletionSource<Any?>
                val registry = CorePlugin.registry
                try {
                    app!!.a()
                    val name = app.b
                    app.a()
                    val options = CorePlugin.optionsFrom(app.c_3)
                    val dataCollectionEnabled = app.k()
                    // Blocks this thread until the plugin registry returns its constants for the
                    // app.
                    val constants = Tasks.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app))
                    val response = InitializeResponse()
                    // The required fields are checked before they are stored, so the task never
                    // receives a partly filled response.
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    response.name = name
                    response.options = options
                    response.dataCollectionEnabled = dataCollectionEnabled
                    if (constants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    response.pluginConstants = constants
                    completion.setResult(response)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // The result map gets the collection flag only for the app named "[DEFAULT]"; for any
            // other app the task receives an empty map.
            5 -> {
                val completion = payload as TaskCompletionSource<Any?>
                val app = callback as FirebaseApp?
                val bridge = target as CrashlyticsBridge?
                try {
                    val map: AbstractMap<String, Any?> = SizedMap(0)
                    app!!.a()
                    if (app.b == "[DEFAULT]") {
                        map.put("isCrashlyticsCollectionEnabled", CrashlyticsBridge.isCollectionEnabled(bridge, FirebaseApp.getInstance()))
                    }
                    completion.setResult(map)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Applies the "enabled" argument to messaging, then returns the value read back from
            // messaging.e.c().
            6 -> {
                val arguments = payload as Map<*, *>?
                val completion = callback as TaskCompletionSource<Any?>
                try {
                    val messaging = FirebaseMessaging.getInstance()
                    val enabled = arguments!!.get("enabled")
                    // A missing "enabled" key throws here, and a non-Boolean value fails the cast
                    // below; both become task exceptions.
                    Objects.requireNonNull(enabled)
                    messaging.i(enabled as Boolean)
                    val map: AbstractMap<String, Any?> = SizedMap(0)
                    map.put("isAutoInitEnabled", messaging.e.c())
                    completion.setResult(map)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // The two flag attributes are always sent as the string "true"; only the identifier
            // depends on the application.
            7 -> {
                val identifier = DeviceInfo.identifierOf(payload as Application?)
                val identifierKey = IdentifierAttribute.instance.key
                val collectionKey = CollectionFlagAttribute.instance.key
                val consentKey = ConsentFlagAttribute.instance.key
                val map = MapCopies.toLinkedMap(
                    mapOf(
                        Pair(identifierKey, identifier),
                        Pair(collectionKey, "true"),
                        Pair(consentKey, "true")
                    )
                )
                (callback as AttributesCallback).invoke(map)
            }

            // The task is completed in finally, so it completes even when handle throws; that
            // exception still leaves run afterwards.
            8 -> {
                val intent = payload as Intent?
                val completion = callback as TaskCompletionSource<Any?>?
                val handler = target as IntentHandler
                try {
                    handler.handle(intent)
                } finally {
                    // A null completion source throws here, and that exception replaces any
                    // exception from handle.
                    completion!!.setResult(null)
                }
            }

            // Replaces the tracker's queue with a frozen copy of the items; playing and reading
            // move only when the list has at least one item.
            9 -> {
                val controller = target as PlaybackController
                val items = (payload as ItemCollection).asList()
                val collector = controller.collector
                val player = collector.player
                val tracker = collector.queueTracker
                tracker.queue = FrozenItemList.copyOf(items)
                if (!items.isEmpty()) {
                    tracker.playing = items[0] as PeriodId
                    tracker.reading = callback as PeriodId
                }
                // The current period is looked up only when none is set, and only after queue and
                // playing are updated, because the lookup reads them.
                if (tracker.current == null) {
                    tracker.current = PeriodQueueTracker.findCurrent(
                        player,
                        tracker.queue,
                        tracker.playing,
                        tracker.period as Period?
                    )
                }
                // The timelines are always refreshed from the player, even when the queue is
                // empty.
                tracker.updateTimelines(player.currentTimeline())
            }

            // Flushes and releases the track, then, whatever the outcome, notifies the listener
            // and updates the shared release count.
            10 -> {
                val track = target as AudioTrack
                val handler = payload as Handler
                val listener = callback as AudioListener?
                try {
                    track.flush()
                    track.release()
                } finally {
                    // Posts the listener with code 25 only while the handler's looper thread is
                    // alive.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ListenerRunnable(listener, 25))
                    }
                    // The count is changed under the shared lock so concurrent releases see each
                    // other's decrements.
                    synchronized(AudioSink.releaseLock) {
                        // The shared release executor is shut down once the last pending release finishes.
                        if (--AudioSink.pendingReleaseCount == 0) {
                            val executor: ExecutorService? = AudioSink.releaseExecutor
                            executor!!.shutdown()
                            AudioSink.releaseExecutor = null
                        }
                    }
                }
            }

            11 -> connectGuarded()

            // Stores the route, and when the destination has saved state, files it under the
            // destination id and marks the controller dirty before refresh.
            12 -> {
                val holder = (target as NavigationHost).holder
                val route = payload as String?
                val state = holder.state
                state.currentRoute = route
                val destination = callback as Destination
                val saved = destination.savedState()
                val controller = state.controller
                if (saved != null) {
                    val graph = controller.graph
                    val id = destination.id()
                    val store = graph.stateStore
                    store.states.put(id, saved)
                    controller.dirty = true
                }
                // Refresh runs whether or not state was saved.
                controller.refresh()
            }

            else -> {
                // A plugin with no channel skips the send.
                val channel = (target as ChannelPlugin).channel
                if (channel != null) {
                    channel.send(payload as String?, callback as Map<*, *>?, null)
                }
            }
        }
    }

    /**
     * Calls connect and reports through finishConnection with index 7 after a normal return, 8
     * after a logged IllegalArgumentException, or 9 for any other Throwable, which is then
     * rethrown.
     */
    private fun connectGuarded() {
        val connector = target as BillingConnector
        val responded = payload as AtomicBoolean
        val onResult = callback as ValueCallback
        // The outer catch also covers the logging call in the inner catch, so a throw there
        // reports index 9.
        val failedWithIllegalArgument = try {
            try {
                connector.connect()
                false
            } catch (e: IllegalArgumentException) {
                logWithMessage(LogIntent.GOOGLE_ERROR, ExceptionMessage(LogIntent.GOOGLE_ERROR, e, 1), false)
                true
            }
        } catch (e: Throwable) {
            finishConnection(responded, onResult, 9)
            throw e
        }
        finishConnection(responded, onResult, if (failedWithIllegalArgument) 8 else 7)
    }

    // Reports the result only once; any later completion is just logged.
    private fun finishConnection(responded: AtomicBoolean, onResult: ValueCallback, messageIndex: Int) {
        // getAndSet makes the first caller win: with the flag false it returns false and sets it,
        // so onResult gets false; every later call sees true and only logs.
        if (responded.getAndSet(true)) {
            logWithMessage(LogIntent.GOOGLE_ERROR, ConnectionMessage(LogIntent.GOOGLE_ERROR, messageIndex), true)
        } else {
            onResult.accept(false)
        }
    }

    /**
     * The message lambda runs only when a line is logged, so a filtered level skips building the
     * text.
     */
    private fun logWithMessage(intent: LogIntent, message: () -> Any?, outlinedTag: Boolean) {
        val handler = LogHandlers.current
        // Mapped values pick the level. Debug, warn and info are checked against the configured
        // level, error always logs, and any other value logs nothing.
        when (LogIntentMapping.byOrdinal[intent.ordinal]) {
            1, 5, 8, 9 -> if (LogConfig.level <= LogLevel.DEBUG) {
                handler.debug(tagOf(LogLevel.DEBUG, outlinedTag), message() as String)
            }

            3, 10, 11, 13 -> if (LogConfig.level <= LogLevel.WARN) {
                handler.warn(tagOf(LogLevel.WARN, outlinedTag), message() as String)
            }

            4, 7 -> if (LogConfig.level <= LogLevel.INFO) {
                handler.info(tagOf(LogLevel.INFO, outlinedTag), message() as String)
            }

            2, 6, 12, 14 -> handler.error(message() as String, null)
            else -> {}
        }
    }

    /**
     * With outlined set, LogFormat builds the tag from a builder seeded with the prefix; otherwise
     * the level name is appended, giving "[Purchases] - WARN" for WARN.
     */
    private fun tagOf(level: LogLevel, outlined: Boolean): String =
        if (outlined) {
            LogFormat.tag(level, StringBuilder("[Purchases] - "))
        } else {
            "[Purchases] - " + level.name
        }
}
