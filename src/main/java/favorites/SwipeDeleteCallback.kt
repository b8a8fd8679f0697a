/*
 * Drives drag-to-reorder and swipe-to-delete through ItemTouchHelper and forwards both gestures to
 * an ItemTouchAdapter by adapter position. While a row is swiped, it paints a red strip with a
 * delete icon behind the row. While a row is dragged, it moves and raises it, and clearView undoes
 * both when the gesture ends.
 */
package favorites

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.lesscouts.janu.R
import androidx.core.view.ViewCompat
import utils.Dimens

class SwipeDeleteCallback(context: Context, itemTouchAdapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {

    private val adapter: ItemTouchAdapter
    private val deleteIcon: Bitmap
    private val dragElevation: Float
    private val iconPadding: Float

    init {
        adapter = itemTouchAdapter
        deleteIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_delete)
        // Elevation and icon padding are 4 dp and 12 dp, converted to pixels once rather than on
        // every frame.
        dragElevation = Dimens.dpToPx(context, 4f)
        iconPadding = Dimens.dpToPx(context, 12f)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Every swipe counts as a dismiss; the direction is not checked, since END is the only
        // swipe allowed.
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Rows drag up or down and swipe only toward END.
        return ItemTouchHelper.Callback.makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.END
        )
    }

    /**
     * Resets the translation set while dragging and the value given to ViewCompat.setElevation,
     * so a reused view starts at rest.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {

        super.clearView(recyclerView, viewHolder)

        val foreground = viewHolder.itemView

        foreground.translationX = 0f
        foreground.translationY = 0f

        ViewCompat.setElevation(foreground, 0f)
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // The default drawing runs first; for drag, the translation is then set again from dX and
        // dY below.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val foreground = viewHolder.itemView

        when (actionState) {
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                val paint = Paint()

                // swiping to the right
                if (dX > 0) {
                    paint.color = ContextCompat.getColor(foreground.context, R.color.beauty_red)
                    canvas.drawRect(
                        foreground.left.toFloat(),
                        foreground.top.toFloat(),
                        dX,
                        foreground.bottom.toFloat(),
                        paint
                    )

                    // left padding
                    val left = foreground.left + iconPadding
                    // The icon is centred vertically: a row from 100 to 200 px with a 48 px icon
                    // gives top 100 + (100 - 48) / 2 = 126.
                    val top = foreground.top + (foreground.bottom - foreground.top - deleteIcon.height) / 2f
                    canvas.drawBitmap(deleteIcon, left, top, paint)
                }
            }
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                foreground.translationX = dX
                foreground.translationY = dY

                // Elevation is raised only while the finger is down; after that it keeps its value
                // until clearView sets 0.
                if(isCurrentlyActive) {
                    ViewCompat.setElevation(foreground, dragElevation)
                }
            }
        }


    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A false result tells ItemTouchHelper the move was refused, as FavoritesMoveHandler does
        // for out-of-range or unsupported rows.
        return adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }


}
