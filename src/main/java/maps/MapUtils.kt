/*
 * Builds maps from key-value pairs, where a repeated key keeps its last value. Also provides a
 * shared empty map and a HashMap sized by capacity.
 */
package maps

import tuples.KeyValue

object MapUtils {
    fun of(vararg entries: KeyValue): Map<String, Any?> = entries.associate { it.key to it.value }

    /** The entries of both maps; a key in both takes its value from [b]. */
    fun merge(a: Map<*, *>, b: Map<*, *>): Map<*, *> = a + b
}

object NoEntries {
    val instance: Map<String, Any?> = emptyMap()
}

class SizedMap<K, V>(capacity: Int) : java.util.HashMap<K, V>(capacity)
