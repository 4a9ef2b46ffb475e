/*
 * Gathers purchase diagnostics, prepares an on-disk directory tree, builds an event uploader and
 * starts customer-info refreshes, all through one set of untyped fields. The constructor used
 * decides what each field holds, and every method casts fields to the type it expects, so a method
 * only works on an instance built by the constructor that stores those types. Events go from
 * trackEvent as queued tasks to the dispatcher in dir. recordDiagnostics appends an entry to the
 * file helper in store, then queues a sync on the listener's dispatcher when a listener is set.
 * Companion helpers manage directories and combine per-product results.
 */
package app.diagnostics

import android.content.Context
import android.util.Log
import backend.BackendSource
import billing.BillingClientWrapper
import boxing.ValueBoxing
import config.AppConfig
import config.LogConfig
import config.LogHandlers
import config.LogIntent
import config.LogIntentMapping
import context.ContextHolder
import customer.RefreshTask
import deferred.LazyValue
import dependency.DependencyProvider
import identity.IdentityManager
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicMarkableReference
import keys.KeyValueStore
import keys.MetadataPersistence
import maps.MapUtils
import maps.NoEntries
import metadata.EntryList
import outcome.Failed
import outcome.MapTransforms
import outcome.Outcome
import outcome.Succeeded
import process.ProcessLocator
import provision.ValueProvider
import purchases.CompletionCallback
import purchases.EmptyResult
import purchases.PurchasesErrorCode
import purchases.LogFormat
import purchases.LogLevel
import purchases.LogMessageFactory
import purchases.PurchasesError
import purchases.ResultCallback
import purchases.StoreType
import purchases.TaskDispatcher
import runnables.WrappedRunnable
import scheduling.EventUploader
import scheduling.TaskScheduler
import session.AppSession
import store.EventStorage
import store.HealthStore
import sync.SyncGuard
import tasks.ActionTask
import time.TimeSource
import tracking.DiagnosticsEntry
import tracking.DiagnosticsEvent
import tracking.DiagnosticsFileHelper
import tracking.DiagnosticsSynchronizer
import tracking.SyncRunnable
import tracking.SyncTask
import tuples.KeyValue
import util.StringHasher
import worker.BackgroundWorker

class PurchaseDiagnostics : ValueProvider {
    /**
     * Holds an AppConfig, an app identifier string, a path string or a ContextHolder, depending on
     * the constructor; refreshCustomerInfo needs the AppConfig form.
     */
    @JvmField
    var config: Any? = null

    /**
     * Like config, store and the fields below change meaning per constructor: with the AppConfig
     * constructor, dir is the task dispatcher, sessionId the session UUID and extras the base map
     * merged into every event; with the Context constructor they are directories.
     */
    @JvmField
    val store: Any?

    @JvmField
    val baseDir: Any?

    @JvmField
    val dir: Any?

    @JvmField
    val sessionId: Any?

    @JvmField
    val extras: Any?

    @JvmField
    var listener: Any? = null

    constructor(
        config: AppConfig,
        store: DiagnosticsFileHelper,
        baseDir: BillingClientWrapper?,
        dir: TaskDispatcher,
    ) {
        // The session id is read once here, so every entry tracked through this instance carries
        // the same id.
        val appSessionId = AppSession.sessionId
        this.config = config
        this.store = store
        this.baseDir = baseDir
        this.dir = dir
        sessionId = appSessionId
        // Only Play Store configs attach the two version keys to every event; other stores add no
        // extra entries.
        extras =
            if (config.store === StoreType.PLAY_STORE) {
                MapTransforms.normalize(
                    MapUtils.of(
                        KeyValue("play_store_version", config.playStoreVersion),
                        KeyValue("play_services_version", config.playServicesVersion),
                    ),
                )
            } else {
                NoEntries.instance
            }
    }

    /**
     * Builds a directory tree under the app's files directory and stores each directory in a
     * field. config keeps the identifier and store keeps filesDir, which deleteLegacyFile resolves
     * against.
     */
    constructor(context: Context) {
        val appIdentifier = getAppIdentifier(context)
        config = appIdentifier
        store = context.filesDir
        val directoryName: String =
            if (appIdentifier.isNotEmpty()) {
                // Identifiers longer than 40 characters are hashed; shorter ones keep letters,
                // digits and dots and turn every other character into an underscore, e.g.
                // "com.example:remote" becomes "com.example_remote". An empty identifier falls
                // back to a fixed directory name.
                StringBuilder(".crashlytics.v3").append(File.separator).append(if (appIdentifier.length > 40) StringHasher.hash(appIdentifier) else appIdentifier.replace(Regex("[^a-zA-Z0-9.]"), "_")).toString()
            } else {
                ".com.google.firebase.crashlytics.files.v1"
            }
        val file = File(store as File, directoryName)
        ensureDirectory(file)
        baseDir = file
        // The subdirectories go into dir, sessionId, extras and listener in that order, so
        // resolveFile works inside the "open-sessions" directory.
        val file2 = File(file, "open-sessions")
        ensureDirectory(file2)
        dir = file2
        val file3 = File(baseDir, "reports")
        ensureDirectory(file3)
        sessionId = file3
        val file4 = File(baseDir, "priority-reports")
        ensureDirectory(file4)
        extras = file4
        val file5 = File(baseDir, "native-reports")
        ensureDirectory(file5)
        listener = file5
    }

    /**
     * sessionId differs from dir only in the boolean passed to KeyValueStore, and listener starts
     * as an unmarked reference holding null.
     */
    constructor(filesPath: String, crashlyticsCore: PurchaseDiagnostics, fileStore: BackgroundWorker) {
        dir = KeyValueStore(this, false)
        sessionId = KeyValueStore(this, true)
        extras = EntryList(3, 0.toByte())
        listener = AtomicMarkableReference<Any?>(null, false)
        config = filesPath
        store = MetadataPersistence(crashlyticsCore)
        baseDir = fileStore
    }

    companion object {
        @JvmStatic
        fun toList(array: Array<Any?>?): List<Any?> {
            // A null array gives an empty list; otherwise asList returns a fixed-size view backed
            // by the array, so later writes to the array show through.
            if (array == null) return emptyList<Any?>()
            return array.asList()
        }

        /**
         * Ensures the directory exists, creating it if necessary.
         * A file that exists at this path but is not a directory is deleted first.
         */
        @JvmStatic
        @Synchronized
        fun ensureDirectory(file: File) {
            // @Synchronized locks the companion object, so concurrent calls cannot interleave the
            // delete and the mkdirs of one path.
            if (file.exists()) {
                if (file.isDirectory) {
                    return
                } else {
                    // This message appears only when debug logging is enabled for the tag.
                    if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                        Log.d("FirebaseCrashlytics", "Unexpected non-directory file: $file; deleting file and creating new directory.", null)
                    }
                    file.delete()
                }
            }

            // mkdirs is reached only when the path does not exist or was just deleted. A failure
            // is logged but not thrown, so callers still keep a File that may be missing.
            if (!file.mkdirs()) {
                Log.e(
                    "FirebaseCrashlytics",
                    "Could not create Crashlytics-specific directory: $file",
                    null,
                )
            }
        }

        @JvmStatic
        fun deleteRecursively(file: File): Boolean {
            // listFiles returns null for plain files or on an I/O error, so only the top-level
            // delete runs. Results from the children are ignored, and the returned value reports
            // only whether the given file itself was deleted.
            val listFiles = file.listFiles()
            if (listFiles != null) {
                for (aFile in listFiles) {
                    deleteRecursively(aFile)
                }
            }
            return file.delete()
        }

        @JvmStatic
        fun dispatchResults(
            diagnostics: PurchaseDiagnostics,
            productsToRequest: ArrayList<*>,
            productsReceived: ArrayList<*>,
            onError: ResultCallback,
            onSuccess: ResultCallback,
        ) {
            // Lists of different sizes invoke neither callback, and so do two empty lists.
            if (productsToRequest.size != productsReceived.size) return
            // forEachIndexed is inline, so the return on a Failed result leaves dispatchResults at
            // once. For results [ok, failed, ok], onError gets the second error and onSuccess is
            // never called. For [ok, ok, ok], only the last value reaches onSuccess.
            productsReceived.forEachIndexed { index, item ->
                val result = item as Outcome
                if (result is Failed) {
                    onError.invoke(result.error)
                    return
                }
                if (index == productsReceived.size - 1) {
                    onSuccess.invoke((result as Succeeded).value)
                }
            }
        }
    }

    private fun getAppIdentifier(context: Context): String = ProcessLocator.instance.find(context).name

    /**
     * The name is resolved against store, which is filesDir in the Context constructor. The debug
     * line appears only when the directory existed and its own delete succeeded.
     */
    fun deleteLegacyFile(directoryName: String) {
        val dir = File(store as File, directoryName)
        if (dir.exists() && deleteRecursively(dir)) {
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", "Deleted previous Crashlytics file system: " + dir.path, null)
            }
        }
    }

    /**
     * The mkdirs result is ignored; the returned File is only a path, and the file itself is not
     * created.
     */
    fun resolveFile(subdirectoryName: String, fileName: String): File {
        val subDir = File(dir as File, subdirectoryName)
        subDir.mkdirs()
        return File(subDir, fileName)
    }

    fun setListener(listener: DiagnosticsSynchronizer) {
        this.listener = listener
    }

    /**
     * Needs the seven-argument constructor with providers in every field. Each dependency is
     * fetched at call time, and each call builds a new EventUploader.
     */
    override fun get(): Any? {
        val context = (config as ContextHolder).value as Context
        val backendSource = (store as DependencyProvider).get() as BackendSource
        val eventStorage = (baseDir as DependencyProvider).get() as EventStorage
        val taskScheduler = (dir as LazyValue).get() as TaskScheduler
        val executor = (sessionId as DependencyProvider).get() as Executor
        val syncGuard = (extras as DependencyProvider).get() as SyncGuard
        val firstTimeSource = TimeSource(29)
        val secondTimeSource = TimeSource(28)
        val healthStore = (listener as DependencyProvider).get() as HealthStore
        return EventUploader(context, backendSource, eventStorage, taskScheduler, executor, syncGuard, firstTimeSource, secondTimeSource, healthStore)
    }

    fun refreshCustomerInfo(
        onSuccess: Boolean,
        callback: CompletionCallback?,
    ) {
        // With settings disabled, a message is logged, the callback gets EmptyResult and no
        // refresh task is queued.
        if (!(config as AppConfig).settings.enabled) {
            val intent = LogIntent.DEBUG
            // The factory is invoked only inside a branch that emits, so the message text is built
            // only when it is logged.
            val message = LogMessageFactory(intent, 0)
            // Route the message by the level mapped to the log intent.
            when (LogIntentMapping.byOrdinal[intent.ordinal]) {
                // Each group of mapped values picks a level; a message is emitted only when
                // LogConfig.level is at or below that level in LogLevel's ordering. The error
                // group skips that check, and unmapped values log nothing.
                1, 5, 8, 9 -> {
                    val level = LogLevel.DEBUG
                    val handler = LogHandlers.current
                    if (LogConfig.level.compareTo(level) <= 0) {
                        handler.debug(LogFormat.tag(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                2, 6, 12, 14 -> LogHandlers.current.error(message.invoke() as String, null)
                3, 10, 11, 13 -> {
                    val level = LogLevel.WARN
                    val handler = LogHandlers.current
                    if (LogConfig.level.compareTo(level) <= 0) {
                        handler.warn(LogFormat.tag(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                4, 7 -> {
                    val level = LogLevel.INFO
                    val handler = LogHandlers.current
                    if (LogConfig.level.compareTo(level) <= 0) {
                        handler.info(LogFormat.tag(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                    }
                }
                else -> {}
            }
            callback?.invoke(EmptyResult.instance)
            return
        }

        // Same routing as the disabled branch, but with message variant 1 before the refresh is
        // queued.
        val intent = LogIntent.DEBUG
        val messageFn = LogMessageFactory(intent, 1)
        when (LogIntentMapping.byOrdinal[intent.ordinal]) {
            1, 5, 8, 9 -> {
                val level = LogLevel.DEBUG
                val handler = LogHandlers.current
                if (LogConfig.level.compareTo(level) <= 0) {
                    handler.debug(LogFormat.tag(level, StringBuilder("[Purchases] - ")), messageFn.invoke() as String)
                }
            }
            2, 6, 12, 14 -> LogHandlers.current.error(messageFn.invoke() as String, null)
            3, 10, 11, 13 -> {
                val level = LogLevel.WARN
                val handler = LogHandlers.current
                if (LogConfig.level.compareTo(level) <= 0) {
                    handler.warn(LogFormat.tag(level, StringBuilder("[Purchases] - ")), messageFn.invoke() as String)
                }
            }
            4, 7 -> {
                val level = LogLevel.INFO
                val handler = LogHandlers.current
                if (LogConfig.level.compareTo(level) <= 0) {
                    handler.info(LogFormat.tag(level, StringBuilder("[Purchases] - ")), messageFn.invoke() as String)
                }
            }
            else -> {}
        }
        // The user id is read now, so a refresh already queued keeps the id current at call time
        // even if the user changes before it runs.
        val appUserId = (sessionId as IdentityManager).currentAppUserId()
        val task =
            RefreshTask(
                this,
                appUserId,
                callback,
                onSuccess,
            )

        TaskDispatcher.dispatch(dir as TaskDispatcher, task)
    }

    fun trackEvent(event: DiagnosticsEvent, inputMap: Map<*, *>) {
        // The entry merges the store extras with the caller's map and stamps the session UUID. The
        // nested tasks are handed to the dir dispatcher, so the caller's thread does no file work.
        val trackTask =
            ActionTask(
                2,
                this,
                DiagnosticsEntry(event, MapUtils.merge(extras as Map<*, *>, inputMap), sessionId as UUID),
            )
        val wrapperTask =
            ActionTask(
                1,
                this,
                trackTask,
            )
        val runnable =
            WrappedRunnable(
                wrapperTask,
                5,
            )
        TaskDispatcher.dispatch(dir as TaskDispatcher, runnable)
    }

    /**
     * Logging happens before the write, so an attempt is recorded at verbose level even when the
     * append fails.
     */
    fun recordDiagnostics(entry: DiagnosticsEntry) {
        val level = LogLevel.VERBOSE
        val handler = LogHandlers.current
        if (LogConfig.level.compareTo(level) <= 0) {
            handler.verbose(LogFormat.tag(level, StringBuilder("[Purchases] - ")), "Tracking diagnostics entry: $entry")
        }
        try {
            (store as DiagnosticsFileHelper).appendEntry(entry)
            // The listener is null until setListener is called; without one, entries are only
            // appended and no sync is scheduled.
            val synchronizer = listener as DiagnosticsSynchronizer?
            if (synchronizer != null) {
                val syncTask = SyncTask(
                    synchronizer,
                    0,
                )
                val syncRunnable = SyncRunnable(
                    syncTask,
                    0,
                )
                TaskDispatcher.dispatch(synchronizer.dispatcher, syncRunnable)
            }
        } catch (e: IOException) {
            val errorLevel = LogLevel.VERBOSE
            val errorHandler = LogHandlers.current
            if (LogConfig.level.compareTo(errorLevel) <= 0) {
                errorHandler.verbose(LogFormat.tag(errorLevel, StringBuilder("[Purchases] - ")), "Error tracking diagnostics entry: $e")
            }
        }
    }

    /**
     * responseTime is boxed so the map holds objects; the null error fields of a successful
     * restore are passed through normalize along with the rest.
     */
    fun trackRestoreResult(errorCode: Int?, errorMessage: String?, responseTime: Long) {
        trackEvent(
            DiagnosticsEvent.RESTORE_PURCHASES_RESULT,
            MapTransforms.normalize(
                MapUtils.of(
                    KeyValue("error_code", errorCode),
                    KeyValue("error_message", errorMessage),
                    KeyValue("response_time_millis", ValueBoxing.box(responseTime)),
                ),
            ),
        )
    }

    fun trackOfflineEntitlementError(error: PurchasesError) {
        // Reasons depend on exact equality with fixed messages, so any change in wording, or any
        // other error code, gives "unknown".
        val reason =
            when (error.code) {
                PurchasesErrorCode.UnsupportedError ->
                    if (error.underlyingMessage == "Offline entitlements are not supported for one time purchases. Found one time purchases. See for more info: https://rev.cat/offline-entitlements") {
                        "one_time_purchase_found"
                    } else {
                        "unknown"
                    }

                PurchasesErrorCode.CustomerInfoError ->
                    if (error.underlyingMessage == "Product entitlement mapping is required for offline entitlements. Skipping offline customer info calculation.") {
                        "no_entitlement_mapping_available"
                    } else {
                        "unknown"
                    }

                else -> "unknown"
            }

        // This map is not passed through normalize. A null underlyingMessage shows up as the text
        // "null" after the separator.
        trackEvent(
            DiagnosticsEvent.ERROR_ENTERING_OFFLINE_ENTITLEMENTS_MODE,
            MapUtils.of(
                KeyValue("offline_entitlement_error_reason", reason),
                KeyValue("error_message", error.code.description + " Underlying error: " + error.underlyingMessage),
            ),
        )
    }

    fun trackAmazonPurchaseAttempt(
        productId: String,
        requestStatus: String?,
        errorCode: Int?,
        errorMessage: String?,
        responseTime: Long,
    ) {
        // Five keys are recorded: product id, request status, error code, error message and the
        // boxed response time in milliseconds.
        trackEvent(DiagnosticsEvent.AMAZON_PURCHASE_ATTEMPT, MapTransforms.normalize(MapUtils.of(KeyValue("product_id", productId), KeyValue("request_status", requestStatus), KeyValue("error_code", errorCode), KeyValue("error_message", errorMessage), KeyValue("response_time_millis", ValueBoxing.box(responseTime)))))
    }

    /**
     * Stores each argument as given; get() expects a context holder, a lazy scheduler and
     * dependency providers here.
     */
    constructor(
        config: Any?,
        store: Any?,
        baseDir: Any?,
        dir: Any?,
        sessionId: Any?,
        extras: Any?,
        listener: Any?,
    ) {
        this.config = config
        this.store = store
        this.baseDir = baseDir
        this.dir = dir
        this.sessionId = sessionId
        this.extras = extras
        this.listener = listener
    }
}
