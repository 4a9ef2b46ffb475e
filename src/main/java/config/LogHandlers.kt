/*
 * Routes each log level to the matching android.util.Log call, and errors go under one fixed tag
 * together with their throwable. Assigning a subclass to LogHandlers.current changes where
 * messages written through it go.
 */
package config

import android.util.Log

/** Writes each message to android.util.Log; an app may set its own in LogHandlers.current. */
open class LogHandler {
    open fun verbose(tag: String, message: String) { Log.v(tag, message) }

    open fun debug(tag: String, message: String) { Log.d(tag, message) }

    open fun info(tag: String, message: String) { Log.i(tag, message) }

    open fun warn(tag: String, message: String) { Log.w(tag, message) }

    open fun error(message: String, throwable: Throwable?) { Log.e("[Purchases] - ERROR", message, throwable) }
}

object LogHandlers {
    var current: LogHandler = LogHandler()
}
