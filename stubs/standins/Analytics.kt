// Stand-in for the analytics service, which can't be reached here: its measurement part (a) keeps
// the user id and the events it is given.
package standins

import android.os.Bundle

class Analytics(@JvmField val a: Measurement)

class Measurement {
    var userId: String? = null
    val events = ArrayList<Triple<String, String, Bundle>>()

    /** Sets the user id. */
    fun zzo(id: String?) {
        userId = id
    }

    @Synchronized
    fun logEvent(origin: String, name: String, params: Bundle) {
        events += Triple(origin, name, params)
    }
}
