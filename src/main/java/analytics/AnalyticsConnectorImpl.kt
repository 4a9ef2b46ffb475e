/*
 * Forwards each event's origin, name and parameters, unchanged, to the measurement object.
 */
package analytics

import android.os.Bundle
import standins.Measurement

/** Hands events to the analytics service. */
class AnalyticsConnectorImpl(val measurement: Measurement) {
    fun logEvent(origin: String, name: String, params: Bundle) = measurement.logEvent(origin, name, params)
}
