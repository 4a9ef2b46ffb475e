/*
 * Insertion-ordered set of pending purchases that keeps each purchase once; reset empties it.
 */
package store

/** Purchases posted but not yet confirmed by the backend. */
class PendingState {
    val purchases = LinkedHashSet<Any?>()

    fun reset() = purchases.clear()
}
