/*
 * Declares BackendSource, an empty class with no members or state.
 */
package backend

class BackendSource
