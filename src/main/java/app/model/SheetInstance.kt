package app.model

class SheetInstance(
        val sheet: Sheet,
        val occurrence: Occurrence? = null
) {
    /**
     * Never true for non-recurring sheets; two missing occurrences count as matching.
     */
    fun matches(sheetInstance: SheetInstance): Boolean {
        return sheet.isRecurring && sheetInstance.sheet.isRecurring && sheet.id == sheetInstance.sheet.id && occurrence?.id == sheetInstance.occurrence?.id
    }
}
