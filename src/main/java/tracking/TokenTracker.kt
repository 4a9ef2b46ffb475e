/*
 * Appends each batch of ids in order, keeping repeats.
 */
package tracking

/** Keeps the ids recorded for identified users. */
class TokenTracker {
    val recorded = ArrayList<Any?>()

    fun record(ids: List<*>) {
        recorded.addAll(ids)
    }
}
