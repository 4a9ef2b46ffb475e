/*
 * A no-argument function whose kind picks between recording a diagnostics entry and running a
 * task, so the payload's type must match the kind.
 */
package tasks

import app.diagnostics.PurchaseDiagnostics
import tracking.DiagnosticsEntry

/** Kind 2 records the entry in [payload]; kind 1 runs the task in [payload]. */
class ActionTask(val kind: Int, val diagnostics: PurchaseDiagnostics, val payload: Any) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // Any kind but 2 runs the payload, so a non-function payload throws ClassCastException.
        if (kind == 2) diagnostics.recordDiagnostics(payload as DiagnosticsEntry) else (payload as () -> Unit)()
    }
}
