/*
 * Declares a single-method provider that returns any value, null allowed.
 */
package dependency

fun interface DependencyProvider {
    fun get(): Any?
}
