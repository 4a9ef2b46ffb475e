/*
 * Every argument is passed to joinToString except limit and truncated, so bits 8 and 16 change
 * nothing. For example, parts ["a", "b"] with separator "-", prefix "[" and postfix "]" give
 * "[a-b]" with defaults 0 and "a-b" with defaults 62.
 */
package joining

object Joiner {
    /**
     * Joins like joinToString. [defaults] is a bit mask of the arguments that take joinToString's
     * default: 1 separator, 2 prefix, 4 postfix, 8 limit, 16 truncated, 32 transform (62: all but
     * the separator).
     */
    fun join(
        parts: Iterable<*>,
        separator: CharSequence,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        defaults: Int,
    ): String = parts.joinToString(
        if (defaults and 1 != 0) ", " else separator,
        if (defaults and 2 != 0) "" else prefix ?: "",
        if (defaults and 4 != 0) "" else postfix ?: "",
        transform = if (defaults and 32 != 0) null else transform,
    )
}
