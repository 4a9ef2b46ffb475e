package purchases

/** Ordered from most to least verbose: a message passes when its level is at or above LogConfig.level. */
enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }
