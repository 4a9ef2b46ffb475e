/*
 * Wraps a single value of any type, which may be null.
 */
package context

class ContextHolder(val value: Any?)
