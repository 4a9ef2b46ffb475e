/*
 * asList returns the held list itself, while copyOf takes a toList snapshot before wrapping it.
 */
package lists

open class ItemCollection(private val items: List<Any?>) {
    fun asList() = items
}

/** A copy that later changes to the source list do not reach. */
class FrozenItemList private constructor(items: List<Any?>) : ItemCollection(items) {
    companion object {
        fun copyOf(list: List<*>) = FrozenItemList(list.toList())
    }
}
