// Stand-in for the store's billing service connection, which can't be had here: connect() fails
// with the throwable it was told to, else the connection is made.
package billing

class BillingConnector {
    var failure: Throwable? = null
    var connected = false

    fun connect() {
        failure?.let { throw it }
        connected = true
    }
}
