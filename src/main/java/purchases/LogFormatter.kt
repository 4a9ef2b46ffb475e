package purchases

/**
 * Only the first count args reach the template, and copyOf pads with nulls when count exceeds the
 * array's length.
 */
object LogFormatter {
    /** The prefix followed by the template formatted with the first [count] args. */
    fun format(args: Array<Any?>, count: Int, template: String, prefix: StringBuilder): String =
        prefix.append(template.format(*args.copyOf(count))).toString()
}
