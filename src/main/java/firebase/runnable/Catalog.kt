/*
 * Groups a catalog holder, a store of loaded items and a refresher whose listener can be replaced.
 * Releasing an item that is not loaded changes nothing.
 */
package firebase.runnable

import purchases.Catalog
import purchases.CatalogItem
import updates.UpdateListener

class CatalogHolder(val catalog: Catalog)

class CatalogController(val store: CatalogStore, val refresher: CatalogRefresher)

/** The catalog items loaded for display; a released item is dropped. */
class CatalogStore(val loaded: MutableSet<CatalogItem>) {
    fun release(item: CatalogItem) {
        loaded.remove(item)
    }
}

class CatalogRefresher(var listener: UpdateListener?)
