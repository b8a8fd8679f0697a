package extensions

import app.model.Announcement
import app.model.CartItem

/** The cart rows that can be ordered: a quantity and a sheet that still exists. */
fun List<CartItem>.validItems(): List<CartItem> = filter { it.quantity > 0 && it.sheet?.isValid == true }

object CartItemLists {
    fun toItemList(items: List<CartItem>): List<CartItem> = items.validItems()
}

/** A message is shown while it is active and visible. */
fun Announcement.isAvailable(): Boolean = isValid && active && visible
