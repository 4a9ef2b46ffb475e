/*
 * Adds Duration.between: end minus start in milliseconds, negative when end comes first.
 */
package utils

import java.util.Date
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

fun Duration.Companion.between(start: Date, end: Date): Duration = (end.time - start.time).milliseconds
