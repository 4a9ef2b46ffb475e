/*
 * Builds a sync-failure log line only when invoked: the joined errorSource parts, a space, and
 * then the product, store user id and error formatted into the message.
 */
package purchases

import config.LogIntent

class PurchaseSyncErrorMessage(
    val errorSource: LogIntent,
    val productId: String,
    val appUserId: String,
    val error: PurchasesError,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> "${errorSource.parts().joinToString("")} " +
            "Error syncing purchase %s for store user ID %s. Error: %s".format(productId, appUserId, error)
        else -> "${errorSource.parts().joinToString("")} " +
            "Error syncing purchase %s for store user ID %s. Error: %s".format(productId, appUserId, error)
    }
}
