package app.commerce.helpers

import app.model.Sheet

object SheetHeights {

    /**
     * Hidden sheets and unlisted display modes add 0. Overlap modes never go below 5. Example:
     * height 100, overlap 30 gives 80 when partial and 70 when full overlap.
     */
    fun sheetHeight(sheet: Sheet): Int {
        if (sheet.isCorrect) {
            when (sheet.resultsType) {
                Sheet.resultsMovesBeyondTen -> {
                    return Math.max(
                        MIN_SHEET_HEIGHT,
                        sheet.points - (sheet.moveCount - 10)
                    )
                }

                Sheet.resultsMoves -> {
                    return Math.max(MIN_SHEET_HEIGHT, sheet.points - sheet.moveCount)
                }

                Sheet.resultsChoices, Sheet.resultsText -> {
                    return sheet.points
                }
            }
        }
        return 0
    }

    /**
     * An empty list gives 0.
     */
    fun totalSheetHeight(sheets: List<Sheet>): Int {
        var total = 0
        for (sheet in sheets) {
            total += sheetHeight(sheet)
        }
        return total
    }

    private const val MIN_SHEET_HEIGHT = 5
}
