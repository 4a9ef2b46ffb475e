/*
 * Holds a timeline's ordered period uids, plus a mutable period record that lookups fill.
 */
package timeline

/** The uids of the periods to play, in order. */
class Timeline(val periodUids: List<Any>)

/** A period's details as they are looked up. */
class Period {
    var uid: Any? = null
}
