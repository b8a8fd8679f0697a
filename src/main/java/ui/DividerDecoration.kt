/*
 * Reserves room under each row except the last and draws the drawable in that room. Nothing is
 * drawn when the drawable is null.
 */
package ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Draws the divider drawable between the rows of a vertical list. */
class DividerDecoration(private val divider: Drawable?) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only rows before the last one get the gap. With 5 items, positions 0 to 3 get it and
        // position 4 does not.
        if (divider != null && parent.getChildAdapterPosition(view) < state.itemCount - 1) {
            outRect.bottom = divider.intrinsicHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) continue
            // The divider fills the gap reserved by getItemOffsets, just under the child and
            // across the list's width minus its side padding.
            divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
