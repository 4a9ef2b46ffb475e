/*
 * Records, per user, the attributes that were synced and the items they went with. Marking the
 * same user again replaces the earlier pair.
 */
package attributes

/** Keeps, per store user, the attributes last synced and the response items they were synced with. */
class AttributesManager {
    val synced = HashMap<String, Pair<Map<*, *>, List<*>>>()

    fun markSynced(userId: String, attributes: Map<*, *>, items: List<*>) {
        synced[userId] = attributes to items
    }
}
