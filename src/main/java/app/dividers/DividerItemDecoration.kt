/*
 * Spaces and draws separators around list items, asking a DividerProvider by the view type of each
 * item and of the next one. getItemOffsets reserves the space and onDraw paints decorations into
 * it. A next type of -1 marks the last item, which gets no span. Horizontal LinearLayoutManager
 * strips lay the span sideways; every other layout puts it below.
 */
package app.dividers

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.spacing.Spacing

class DividerItemDecoration(private val provider: DividerProvider) : RecyclerView.ItemDecoration() {

    /**
     * Returns null when there is no adapter or the view has no adapter position, e.g. while it is
     * being removed, so such views get no offsets or drawing.
     */
    private fun types(parent: RecyclerView, view: View): Pair<Int, Int>? {
        val adapter = parent.adapter ?: return null
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return null
        // -1 stands for "no next item".
        val next = if (position + 1 < adapter.itemCount) adapter.getItemViewType(position + 1) else -1
        return Pair(adapter.getItemViewType(position), next)
    }

    private fun isHorizontal(parent: RecyclerView) =
        (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val (type, nextType) = types(parent, view) ?: return
        val span = if (nextType != -1) provider.getSpanDecoration(type, nextType)?.getSpacing() ?: 0 else 0
        val start = provider.getStartDecoration(type)?.getSpacing() ?: 0
        val end = provider.getEndDecoration(type)?.getSpacing() ?: 0
        if (isHorizontal(parent)) {
            // Along a strip, start and end are the outer edges and the span separates items.
            outRect.left = if (parent.getChildAdapterPosition(view) == 0) start else 0
            outRect.right = if (nextType == -1) end else span
        } else {
            outRect.left = start
            outRect.right = end
        }
        outRect.top = provider.getTopDecoration(type)?.getSpacing() ?: 0
        // In vertical lists the bottom offset adds the span after the bottom decoration.
        outRect.bottom = (provider.getBottomDecoration(type, nextType)?.getSpacing() ?: 0) + if (isHorizontal(parent)) 0 else span
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val (type, nextType) = types(parent, child) ?: continue
            provider.getTopDecoration(type)?.let {
                it.draw(c, child.left, child.top - it.getSpacing(), child.right, child.top)
            }
            // Below a child, the bottom decoration is drawn; without one, the span is drawn, but
            // only in vertical lists and not after the last item.
            val below: Spacing? = provider.getBottomDecoration(type, nextType)
                ?: if (nextType != -1 && !isHorizontal(parent)) provider.getSpanDecoration(type, nextType) else null
            below?.let { it.draw(c, child.left, child.bottom, child.right, child.bottom + it.getSpacing()) }
        }
    }
}
