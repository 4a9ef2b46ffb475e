/*
 * Prints sample output from three jobs: serializing a Price to JSON, round-tripping a CustomerInfo
 * through a Parcel, and tracking a restore result into the diagnostics file. Nothing is asserted;
 * the run only has to finish without throwing.
 */
package example

import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import app.diagnostics.PurchaseDiagnostics
import app.pricing.Price
import app.pricing.PriceSerializer
import config.AppConfig
import core.AppSettings
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import purchases.CustomerInfo
import purchases.StoreType
import purchases.TaskDispatcher
import standins.PurchasesServer
import tracking.DiagnosticsFileHelper

/** Does the host's part: creates the real classes as the app would and prints what a few jobs return. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // In Kotlin a $ followed by a digit is not a template, so the formatted string is
        // literally $1.99, and 1_990_000 is its amount in micros.
        println("Price as JSON: " + Json.encodeToString(PriceSerializer, Price("$1.99", "USD", 1_990_000)))

        val server = PurchasesServer()
        server.grant("user-1", "pro")
        val parcel = Parcel.obtain()
        server.customerInfo("user-1").writeToParcel(parcel, 0)
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0)
        val info = CustomerInfo.CREATOR.createFromParcel(parcel)
        println("CustomerInfo from a Parcel: owner ${info.ownerId}, entitlements ${info.entitlements.entries.keys}")

        val fileHelper = DiagnosticsFileHelper(RuntimeEnvironment.getApplication())
        val config = AppConfig(StoreType.PLAY_STORE, "38.1", "24.2", AppSettings(true))
        val diagnostics = PurchaseDiagnostics(config, fileHelper, null, TaskDispatcher { it.run() })
        // With the inline dispatcher the entry is on disk before the file is read, and trim drops
        // the newline each entry ends with.
        diagnostics.trackRestoreResult(null, null, 120)
        println("Diagnostics file: " + fileHelper.file.readText().trim())
    }
}
