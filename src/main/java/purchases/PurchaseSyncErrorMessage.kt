package purchases

import utils.LogPrefix

/**
 * Deferred message: the text is formatted only when invoked, and is prefixed by the source's
 * symbols joined without separators.
 */
class PurchaseSyncErrorMessage(
    val errorSource: LogPrefix,
    val productId: String,
    val appUserId: String,
    val error: PurchasesError,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> "${errorSource.symbols().joinToString("")} " +
            "Error syncing purchase %s for store user ID %s. Error: %s".format(productId, appUserId, error)
        else -> "${errorSource.symbols().joinToString("")} " +
            "Error syncing purchase %s for store user ID %s. Error: %s".format(productId, appUserId, error)
    }
}
