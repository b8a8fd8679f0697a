/*
 * searchText is stored, not computed, so these must run again whenever the fields they read
 * change.
 */
package utils

import app.model.Category
import app.model.Sheet
import text.TextNormalizer

/** Fills searchText, the normalised text that search matches against. */
object SearchUtils {
    fun updateSearchFields(sheet: Sheet) {
        // Title, description, reference text and place are joined with spaces and then stripped of
        // accents. A null place adds only an extra space.
        sheet.searchText = TextNormalizer.normalize(listOf(sheet.title, sheet.description, sheet.referenceText, sheet.place ?: "").joinToString(" "))
    }

    fun updateSearchFields(category: Category) {
        category.searchText = TextNormalizer.normalize(category.title)
    }
}
