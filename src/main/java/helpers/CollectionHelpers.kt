/*
 * Makes a one-item list, or a list view backed by an array.
 */
package helpers

object CollectionHelpers {
    fun <T> wrap(item: T): List<T> = listOf(item)

    fun <T> asList(items: Array<T>): List<T> = items.asList()
}
