package keys

import app.diagnostics.PurchaseDiagnostics

/** Crash metadata keys, the app's own or the [internal] ones. */
class KeyValueStore(val owner: PurchaseDiagnostics, val internal: Boolean)

/** Writes crash metadata through the crash file store. */
class MetadataPersistence(val fileStore: PurchaseDiagnostics)
