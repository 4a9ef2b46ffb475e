/*
 * Declares two single-method callbacks: one takes a map of any values, the other a map of string
 * values.
 */
package firebase.runnable

/** The caller's callback for the priced entries (kind 0). */
fun interface ResultMapCallback {
    fun invoke(map: Map<String, Any?>)
}

/** The caller's callback for the device attributes (kind 7). */
fun interface AttributesCallback {
    fun invoke(map: Map<String, String?>)
}
