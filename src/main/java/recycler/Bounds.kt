/*
 * Reads layout edges and children for a list: BoundsCallback abstracts parent edges and child
 * positions, and ListLayoutManager reads size, padding and children straight from its ViewGroup.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** The edges a list lays its children out between. */
interface BoundsCallback {
    fun parentStart(): Int

    fun parentEnd(): Int

    fun childAt(index: Int): View

    fun childStart(view: View): Int

    fun childEnd(view: View): Int
}

/** Lays out the children of [list]. */
class ListLayoutManager(val list: ViewGroup) {
    val width get() = list.width

    fun paddingLeft() = list.paddingLeft

    fun paddingRight() = list.paddingRight

    fun childAt(index: Int): View = list.getChildAt(index)
}

/** Margins plus the insets of the item's decorations. */
class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * Each params object creates its own Rect, so insets are never shared between items.
     */
    val decorInsets = Rect()
}
