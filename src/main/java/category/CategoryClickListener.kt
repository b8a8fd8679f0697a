package category

import app.model.Category

/** Told when a category card of the wall or of the favourites strip is tapped. */
interface CategoryClickListener {
    fun onCategoryClick(category: Category)
}
