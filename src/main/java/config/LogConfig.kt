/*
 * Holds the global minimum log level, which is INFO until something changes it.
 */
package config

import purchases.LogLevel

object LogConfig {
    var level: LogLevel = LogLevel.INFO
}
