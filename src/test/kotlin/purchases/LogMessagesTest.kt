/*
 * Checks the text that ProductLogMessage and PurchaseSyncErrorMessage build when invoked, for one
 * log intent and a few message kinds.
 */
package purchases

import app.billing.logs.ProductLogMessage
import config.LogIntent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogMessagesTest {
    @Test
    fun productLogMessagePicksTheMessageByKind() {
        // A linked map keeps insertion order, so its toString is always {a=1, b=2}, and the
        // expected strings can spell it out.
        val data = linkedMapOf("a" to 1, "b" to 2)
        // Every message starts with (store)(!) under GOOGLE_ERROR. Kind 0 puts a newline and a
        // space before the map, kind 1 keeps the map on the line, and kind 5 prints only the map's
        // size, 2.
        assertEquals("(store)(!) Caching term skus for receipts: \n {a=1, b=2}", ProductLogMessage(LogIntent.GOOGLE_ERROR, data, 0)())
        assertEquals("(store)(!) Retrieved productData: {a=1, b=2}", ProductLogMessage(LogIntent.GOOGLE_ERROR, data, 1)())
        assertEquals("(store)(!) Building offerings response with 2 products", ProductLogMessage(LogIntent.GOOGLE_ERROR, data, 5)())
    }

    @Test
    fun syncErrorMessageNamesPurchaseUserAndError() {
        val error = PurchasesError(PurchasesErrorCode.NetworkError, "timeout")
        // Kinds 0 and 1 give the same sentence, with the error printed through its own toString.
        for (kind in 0..1) {
            assertEquals(
                "(store)(!) Error syncing purchase p1 for store user ID u1. Error: $error",
                PurchaseSyncErrorMessage(LogIntent.GOOGLE_ERROR, "p1", "u1", error, kind)(),
            )
        }
    }
}
