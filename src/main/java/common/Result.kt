/*
 * Result holds either a success value or an error value. The null filter's cast holds because no
 * null values remain after filtering.
 */
package common

sealed class Result<out A, out B> {
    class Success<out A>(val value: A) : Result<A, Nothing>()

    class Error<out B>(val value: B) : Result<Nothing, B>()
}

/** Drops the entries whose value is null. */
@Suppress("UNCHECKED_CAST")
fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>
