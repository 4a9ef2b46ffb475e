/*
 * Reads a catalog's keys and copies maps into insertion-ordered LinkedHashMaps.
 */
package mapsupport

import purchases.Catalog

object CatalogKeys {
    fun keysOf(catalog: Catalog): Set<String> = catalog.items.keys
}

object MapCopies {
    fun <K, V> toLinkedMap(map: Map<K, V>): LinkedHashMap<K, V> = LinkedHashMap(map)
}
