/*
 * Gives each intent a case and its prefix symbols. byOrdinal looks up the case by ordinal: for
 * example, GOOGLE_ERROR has ordinal 1 and gives case 2.
 */
package config

/** What a message is about: [case] routes it to a log level, [symbols] prefix its text. */
enum class LogIntent(val case: Int, private vararg val symbols: String) {
    DEBUG(1, "(i)"),
    GOOGLE_ERROR(2, "(store)", "(!)"),
    ;

    fun parts(): List<String> = symbols.toList()
}

object LogIntentMapping {
    /** Intent ordinal -> case: 1 debug, 2 error (always logged). */
    val byOrdinal: IntArray = LogIntent.values().map { it.case }.toIntArray()
}
