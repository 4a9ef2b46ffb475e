/*
 * Links a navigation host through a holder to its state, and the state to a controller whose graph
 * keeps saved Bundles under integer keys. refresh calls each listener in the order it was added,
 * on the caller's thread, and a listener that throws stops the rest.
 */
package nav

import android.os.Bundle

class NavigationHost(val holder: StateHolder)

class StateHolder(var state: NavigationState)

class NavigationState(val controller: NavController) {
    var currentRoute: String? = null
}

/** Tells its listeners to redraw on refresh; [dirty] marks saved state not yet restored. */
class NavController(val graph: NavGraph) {
    var dirty = false
    val listeners = ArrayList<() -> Unit>()

    fun refresh() = listeners.forEach { it() }
}

class NavGraph {
    val stateStore = StateStore()
}

class StateStore {
    val states = HashMap<Int, Bundle>()
}

/** A screen, by id, with the state it saved. */
class Destination(private val id: Int, private val savedState: Bundle?) {
    fun savedState() = savedState

    fun id() = id
}
