/*
 * Forwards runnables to a wrapped executor through a static helper, and declares the single-method
 * callback for query results.
 */
package purchases

import java.util.concurrent.Executor

class TaskDispatcher(val executor: Executor) {
    companion object {
        @JvmStatic
        fun dispatch(dispatcher: TaskDispatcher, runnable: Runnable) = dispatcher.executor.execute(runnable)
    }
}

/** The caller's callback for a query's result. */
fun interface ResultCallback {
    fun invoke(x: Any?)
}
