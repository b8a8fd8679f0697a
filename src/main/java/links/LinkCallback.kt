/*
 * A listener that is given the id of a newly chosen link.
 */
package links

interface LinkCallback {
    fun onLinkChanged(newLinkId: Long)
}
