package app.commerce.helpers

import app.model.Sheet

object SheetPoints {

    /**
     * Sheets not answered correctly and unlisted results types give 0. Move-based types never go
     * below 5. Example: points 100, 12 moves gives 88, or 98 when only moves beyond ten count.
     */
    fun sheetPoints(sheet: Sheet): Int {
        if (sheet.isCorrect) {
            when (sheet.resultsType) {
                Sheet.resultsMovesBeyondTen -> {
                    return Math.max(
                        MIN_SHEET_POINTS,
                        sheet.points - (sheet.moveCount - 10)
                    )
                }

                Sheet.resultsMoves -> {
                    return Math.max(MIN_SHEET_POINTS, sheet.points - sheet.moveCount)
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
    fun totalSheetPoints(sheets: List<Sheet>): Int {
        var total = 0
        for (sheet in sheets) {
            total += sheetPoints(sheet)
        }
        return total
    }

    private const val MIN_SHEET_POINTS = 5
}
