/*
 * Finds crash reports in three directories taken from the file store and uploads each one on an
 * executor. prepare recreates those directories; sendReports then walks them and schedules one
 * upload-and-delete task per file. reportsSent is a task completion source held by the controller.
 */
package crash

import app.diagnostics.PurchaseDiagnostics
import com.google.android.gms.tasks.TaskCompletionSource
import standins.CrashReportUploader
import java.io.File
import java.util.concurrent.Executor

/** Sends the crash reports kept in a crash file store (a PurchaseDiagnostics made from a Context). */
class CrashController(
    val fileStore: PurchaseDiagnostics,
    val reportingCoordinator: ReportingCoordinator,
    val executors: CrashExecutors,
) {
    val reportsSent = TaskCompletionSource<Void?>()

    companion object {
        /** Makes sure the report directories exist again before reports are read from them. */
        @JvmStatic
        fun prepare(controller: CrashController) = reportDirs(controller.fileStore).forEach {
            PurchaseDiagnostics.ensureDirectory(it)
        }

        /** The store's reports, priority-reports and native-reports directories. */
        fun reportDirs(fileStore: PurchaseDiagnostics) =
            listOf(fileStore.sessionId, fileStore.extras, fileStore.listener).map { it as File }
    }
}

class CrashExecutors(val common: Executor)

class ReportingCoordinator(val fileStore: PurchaseDiagnostics, val uploader: CrashReportUploader) {
    /** Uploads every stored report on [executor], then deletes it; [token] is the caller's and unused here. */
    fun sendReports(token: Any?, executor: Executor) {
        // Directories are read in the same order prepare uses: reports, then priority reports,
        // then native reports.
        for (dir in CrashController.reportDirs(fileStore)) {
            // listFiles returns null for a missing or unreadable directory, so that directory is
            // skipped. Subdirectories are left alone.
            dir.listFiles()?.filter { it.isFile }?.forEach { report ->
                executor.execute {
                    // Each report is read whole into memory and uploaded under its file name.
                    uploader.upload(report.name, report.readBytes())
                    // The file is deleted only after upload returns; if upload throws, the report
                    // stays on disk.
                    report.delete()
                }
            }
        }
    }
}
