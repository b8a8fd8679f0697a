package app.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseApplication

/** Separates the sections of a list: a gap above each header row but the first. */
class HeaderItemDecoration(private val headers: HeaderProvider) : RecyclerView.ItemDecoration() {

    fun interface HeaderProvider {
        fun isHeader(position: Int): Boolean
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position > 0 && headers.isHeader(position)) {
            outRect.top = (SECTION_GAP_DP * view.resources.displayMetrics.density).toInt()
        }
    }

    companion object {
        private const val SECTION_GAP_DP = 16
        val NO_HEADERS = HeaderProvider { false }
    }
}

/** Lists without section headers, such as the photo grid. */
val BaseApplication.sectionHeaderStyle: HeaderItemDecoration.HeaderProvider
    get() = HeaderItemDecoration.NO_HEADERS
