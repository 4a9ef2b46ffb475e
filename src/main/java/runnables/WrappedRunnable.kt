/*
 * Adapts a Kotlin no-argument function to Java's Runnable so executors can run it.
 */
package runnables

/** Runs a Kotlin task where a Runnable is wanted. */
class WrappedRunnable(val task: () -> Unit, val kind: Int) : Runnable {
    override fun run() = task()
}
