/*
 * A string key paired with any nullable value, compared with data-class equality.
 */
package tuples

data class KeyValue(val key: String, val value: Any?)
