package app.search

import app.model.Category
import app.model.Sheet
import java.util.Date

object SheetAvailability {
    /** A sheet is shown while it exists and its category's restricted period, when set, includes now. */
    fun isAvailable(sheet: Sheet): Boolean {
        if (!sheet.isValid || !sheet.isLoaded) return false
        val category = sheet.realm?.where(Category::class.java)?.equalTo("id", sheet.categoryId)?.findFirst() ?: return true
        val now = Date()
        return category.restrictedDateStart?.after(now) != true && category.restrictedDateEnd?.before(now) != true
    }
}
