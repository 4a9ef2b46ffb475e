/*
 * A callback that receives the single shared EmptyResult when work completes.
 */
package purchases

fun interface CompletionCallback {
    fun invoke(result: EmptyResult)
}

class EmptyResult private constructor() {
    companion object {
        @JvmField
        val instance = EmptyResult()
    }
}
