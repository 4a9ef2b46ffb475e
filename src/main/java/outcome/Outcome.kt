/*
 * Separates success outcomes from failures and strips null-valued entries from string-keyed maps.
 */
package outcome

import common.filterNotNullValues

sealed class Outcome

class Succeeded(val value: Any?) : Outcome()

class Failed(val error: Any?) : Outcome()

object MapTransforms {
    fun normalize(map: Map<String, Any?>): Map<String, Any> = map.filterNotNullValues()
}
