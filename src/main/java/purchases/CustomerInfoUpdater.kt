/*
 * Keeps one entry per user ID, and each update replaces the previous one.
 */
package purchases

/** The cache of each user's last customer info. */
class CustomerInfoUpdater {
    val cache = HashMap<String, CustomerInfo>()

    fun update(userId: String, customerInfo: CustomerInfo) {
        cache[userId] = customerInfo
    }
}
