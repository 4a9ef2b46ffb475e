/*
 * A single-method listener type, so callers can pass a lambda.
 */
package updates

/** The app's listener, told when the catalog changed. */
fun interface UpdateListener {
    fun onUpdated()
}
