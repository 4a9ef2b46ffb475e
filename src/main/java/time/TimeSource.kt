/*
 * A time source known only by its integer id.
 */
package time

class TimeSource(val id: Int)
