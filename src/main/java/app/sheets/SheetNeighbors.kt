package app.sheets

import app.dao.AppDao
import app.model.Sheet
import app.search.SheetAvailability
import com.mirivia.app720.app.AppActivity

/**
 * The sheets before and after this one in its category, in the category's order, for the tour.
 * On the last sheet, next leads back to the first one and is marked isLastSheet.
 */
class SheetNeighbors(
    activity: AppActivity,
    dao: AppDao,
    sheetId: String,
    categoryId: String?
) {
    class Neighbor(val id: String, val label: String, val isLastSheet: Boolean)

    private val sheets: List<Sheet> = categoryId?.let { id ->
        dao.realm.where(Sheet::class.java).equalTo("categoryId", id).sort("sortOrder").findAll()
            .filter { SheetAvailability.isAvailable(it) }
    } ?: emptyList()
    private val index = sheets.indexOfFirst { it.id == sheetId }

    val previous: Neighbor? = sheets.getOrNull(index - 1)?.takeIf { index > 0 }?.let { Neighbor(it.id, it.title, false) }

    val next: Neighbor? = when {
        index < 0 -> null
        index + 1 < sheets.size -> sheets[index + 1].let { Neighbor(it.id, it.title, false) }
        else -> sheets[0].let { Neighbor(it.id, it.title, true) }
    }

    fun hasNeighbors(): Boolean = index >= 0 && sheets.size > 1
}
