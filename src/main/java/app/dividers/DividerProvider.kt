package app.dividers

import app.spacing.Spacing

/**
 * Spacings around each item of a list, chosen by view type: start, end, top and bottom of the
 * item, and the span between an item and the next one.
 */
interface DividerProvider {
    fun getStartDecoration(itemType: Int): Spacing? = null
    fun getEndDecoration(itemType: Int): Spacing? = null
    fun getTopDecoration(itemType: Int): Spacing? = null
    fun getBottomDecoration(itemType: Int, nextItemType: Int): Spacing? = null
    fun getSpanDecoration(itemType: Int, nextItemType: Int): Spacing? = null
}
