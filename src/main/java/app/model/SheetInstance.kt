package app.model

class SheetInstance(
        val sheet: Sheet,
        val config: Occurrence? = null
) {
    /**
     * Never true for non-recurring sheets; two missing configs count as matching.
     */
    fun matches(sheetInstance: SheetInstance): Boolean {
        return sheet.isRecurring && sheetInstance.sheet.isRecurring && sheet.id == sheetInstance.sheet.id && config?.id == sheetInstance.config?.id
    }
}
