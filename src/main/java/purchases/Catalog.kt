/*
 * Looks up catalog items by key and returns null for an absent key.
 */
package purchases

class CatalogItem(val identifier: String?)

/** The catalog's items by key. */
class Catalog(val items: Map<String, CatalogItem>) {
    fun find(key: String): CatalogItem? = items[key]
}
