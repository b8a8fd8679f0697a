package favorites

import app.dao.AppDao
import app.model.Category
import app.model.Sheet
import io.realm.RealmObject
import model.Favorite

/** Whether the current user keeps the sheet (or one of its occurrences) among the favourites. */
val Sheet.isFavorite: Boolean
    get() = hasFavorite(Favorite.sheetType(), id)

/** Whether the current user keeps the category among the favourites. */
val Category.isFavorite: Boolean
    get() = hasFavorite(Favorite.categoryType(), id)

private fun RealmObject.hasFavorite(type: String, typeId: String): Boolean {
    val dao = AppDao(realm ?: return false)
    return dao.favoriteDao().findAllFor(dao.userDao().currentUserId())
        .equalTo("type", type).equalTo("typeId", typeId).count() > 0
}
