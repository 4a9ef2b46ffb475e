// Stand-in for Google Play services' Tasks API, which Maven Central does not serve: a task that
// completes once, with a result or an exception, and can be awaited.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/**
 * Models only completion and its result, without the listeners, continuations or cancellation of
 * Play services' Task.
 */
class Task<T> internal constructor() {
    private val done = CountDownLatch(1)
    private var value: T? = null

    @Volatile
    var exception: Exception? = null
        private set

    val isComplete get() = done.count == 0L

    val isSuccessful get() = isComplete && exception == null

    /** The result; throws RuntimeExecutionException when the task failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() {
            check(isComplete) { "Task is not yet complete" }
            exception?.let { throw RuntimeExecutionException(it) }
            return value as T
        }

    @Synchronized
    internal fun complete(result: T?, error: Exception?): Boolean {
        if (isComplete) return false
        value = result
        exception = error
        done.countDown()
        return true
    }

    internal fun await() = done.await()
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = check(task.complete(result, null)) { "Task is already complete" }

    fun trySetResult(result: T) = task.complete(result, null)

    fun setException(e: Exception) = check(task.complete(null, e)) { "Task is already complete" }
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().also { it.setResult(result) }.task

    /** Blocks until the task completes; a failure is thrown as an ExecutionException. */
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        // Blocks on any thread, whereas Play services' Tasks.await throws IllegalStateException on
        // the main thread.
        task.await()
        task.exception?.let { throw ExecutionException(it) }
        return task.result
    }
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

fun interface SuccessContinuation<T, R> {
    fun then(result: T): Task<R>
}
