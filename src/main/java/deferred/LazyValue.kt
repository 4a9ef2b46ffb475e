/*
 * Serves one value through DependencyProvider and computes it once under lazy's default
 * synchronized mode.
 */
package deferred

import dependency.DependencyProvider

/** Computes its value on the first get() and keeps it. */
class LazyValue(compute: () -> Any?) : DependencyProvider {
    private val value by lazy(compute)

    override fun get(): Any? = value
}
