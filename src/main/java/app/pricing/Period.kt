/*
 * Describes a billing period's length and the units that length can use.
 */
package app.pricing

/** A billing period: [value] times [unit], also given as ISO 8601 text such as "P1M". */
data class Period(val value: Int, val unit: PeriodUnit, val iso8601: String)

enum class PeriodUnit { DAY, WEEK, MONTH, YEAR, UNKNOWN }
