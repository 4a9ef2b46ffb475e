/*
 * Declares a start and shutdown pair for components to implement.
 */
package lifecycle

interface Component {
    fun start()

    fun shutdown()
}
