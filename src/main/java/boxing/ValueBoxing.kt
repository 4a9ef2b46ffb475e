/*
 * Boxes a Long into a nullable Long, which is never null here.
 */
package boxing

object ValueBoxing {
    fun box(value: Long): Long? = value
}
