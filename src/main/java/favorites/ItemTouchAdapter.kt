/*
 * Gesture callbacks that SwipeDeleteCallback forwards to the list's owner.
 */
package favorites

interface ItemTouchAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
