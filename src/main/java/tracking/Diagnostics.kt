/*
 * Records diagnostics events as JSON lines on disk and uploads them. An entry serializes to its
 * event, properties and session id. The file helper appends one line per entry, reads back
 * non-blank lines and deletes the file. The synchronizer reads every line, posts them and deletes
 * the file only after posting returns. SyncTask wraps one sync as a function.
 */
package tracking

import android.content.Context
import org.json.JSONObject
import purchases.TaskDispatcher
import runnables.WrappedRunnable
import standins.PurchasesServer
import java.io.File
import java.util.UUID

enum class DiagnosticsEvent {
    GET_CUSTOMER_INFO_RESULT,
    RESTORE_PURCHASES_RESULT,
    ERROR_ENTERING_OFFLINE_ENTITLEMENTS_MODE,
    AMAZON_PURCHASE_ATTEMPT,
}

data class DiagnosticsEntry(val event: DiagnosticsEvent, val properties: Map<*, *>, val appSessionId: UUID) {
    /**
     * Event names are lower-cased enum names, e.g. RESTORE_PURCHASES_RESULT becomes
     * restore_purchases_result.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("event", event.name.lowercase())
        .put("properties", JSONObject(properties))
        .put("app_session_id", appSessionId.toString())
}

/** Keeps tracked entries in the app's files dir, one JSON object a line, until they are synced. */
class DiagnosticsFileHelper(context: Context) {
    val file = File(context.filesDir, "diagnostics.jsonl")

    fun appendEntry(entry: DiagnosticsEntry) = file.appendText(entry.toJson().toString() + "\n")

    /**
     * A missing file reads as an empty list, so sync returns early before the first append, and
     * blank lines are skipped.
     */
    fun readEntries(): List<JSONObject> =
        if (file.exists()) file.readLines().filter { it.isNotBlank() }.map { JSONObject(it) } else emptyList()

    fun clear() = file.delete()
}

/** Sends the stored entries to the purchases backend and clears them; they stay when sending fails. */
class DiagnosticsSynchronizer(
    val fileHelper: DiagnosticsFileHelper,
    val server: PurchasesServer,
    val dispatcher: TaskDispatcher,
) {
    fun sync() {
        val entries = fileHelper.readEntries()
        if (entries.isEmpty()) return
        server.postDiagnostics(entries)
        fileHelper.clear()
    }
}

class SyncTask(val synchronizer: DiagnosticsSynchronizer, val kind: Int) : () -> Unit {
    override fun invoke() = synchronizer.sync()
}

typealias SyncRunnable = WrappedRunnable
