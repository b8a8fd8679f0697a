/*
 * Renders a mixed list of Category and SheetInstance values as cards of one fixed width.
 * updateFavorites swaps the whole list and the category style in one step. getItemViewType then
 * picks one of three holder kinds for each position. onCreateViewHolder inflates the matching
 * layout and forces its width. onBindViewHolder casts the item back to the type that holder
 * expects.
 */
package app.features.wall

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.Category
import app.model.SheetInstance
import category.CategoryClickListener
import category.CategoryWithImageHolder
import category.CategoryWithoutImageHolder
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/**
 * The wall's favourites strip: cards of itemWidth for favourite sheets (or occurrences) and
 * categories, in the user's order.
 */
class FavoritesAdapter(
    private val activity: AppActivity,
    private val itemWidth: Int,
    private val onCategoryClickListener: CategoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds only Category and SheetInstance values: every item that is not a Category gets the
     * sheet type and is cast to SheetInstance when bound.
     */
    private var items: List<Any> = emptyList()
    /**
     * Only CategoryWithoutImageHolder receives this style; category cards with an image ignore it.
     */
    private var categoriesStyle = ""

    /**
     * Replaces the list wholesale and redraws every card; there is no diffing, so scroll
     * animations between old and new lists are lost.
     */
    fun updateFavorites(items: List<Any>, categoriesStyle: String) {
        this.items = items
        this.categoriesStyle = categoriesStyle
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            // A blank image name, such as "" or "  ", selects the image-less category card; any
            // other name selects the card with an image.
            item is Category && item.imageName.isBlank() -> WallAdapter.TYPE_CATEGORY_WITHOUT_IMAGE
            item is Category -> WallAdapter.TYPE_CATEGORY_WITH_IMAGE
            else -> TYPE_SHEET
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = when (viewType) {
            WallAdapter.TYPE_CATEGORY_WITH_IMAGE -> CategoryWithImageHolder(
                inflater.inflate(R.layout.viewholder_wall_category_with_image, parent, false), activity, onCategoryClickListener)
            WallAdapter.TYPE_CATEGORY_WITHOUT_IMAGE -> CategoryWithoutImageHolder(
                inflater.inflate(R.layout.viewholder_wall_category_without_image, parent, false), activity, onCategoryClickListener)
            else -> SheetCardHolder(inflater.inflate(R.layout.wall_strip_card, parent, false), activity)
        }
        // Works because inflating with the parent and attachToRoot false gives the view layout
        // params, so the width can be overwritten here once per holder.
        holder.itemView.layoutParams.width = itemWidth
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Holder kinds come from getItemViewType for the same position, so each cast matches the
        // item.
        when (holder) {
            is CategoryWithImageHolder -> holder.bind(item as Category)
            is CategoryWithoutImageHolder -> holder.bind(item as Category, categoriesStyle)
            is SheetCardHolder -> holder.bind(item as SheetInstance)
        }
    }

    companion object {
        /**
         * Must stay distinct from WallAdapter's two category types, or sheets would be given
         * category holders.
         */
        private const val TYPE_SHEET = 8
    }
}
