package model

import app.model.Category
import app.model.FavoriteType
import app.model.Sheet
import io.realm.RealmObject

/**
 * A favourite of a user: a sheet (or one of its occurrences) or a category, in the order the user
 * gave them (position).
 */
open class Favorite(
    var userId: Long = 0,
    var type: String = "",
    var typeId: String = "",
    var sheetOccurrenceId: String? = null,
    var position: Int = 0,
    var sheet: Sheet? = null,
    var category: Category? = null
) : RealmObject() {
    companion object {
        fun sheetType() = FavoriteType.SHEET.value
        fun categoryType() = FavoriteType.CATEGORY.value
    }
}
