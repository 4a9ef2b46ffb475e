package purchases

/**
 * The prefix builder is changed in place, so reusing one builder accumulates level names.
 */
object LogFormat {
    /** Appends the level's name to the prefix: "[Purchases] - " gives "[Purchases] - WARN". */
    fun tag(level: LogLevel, prefix: StringBuilder): String = prefix.append(level.name).toString()
}
