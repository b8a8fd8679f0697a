/*
 * Checks how SheetPoints scores a game sheet worth 100 points for each results type, including
 * wrong answers and an empty type.
 */
package app.games

import app.commerce.helpers.SheetPoints
import app.model.Sheet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamePointsTest {
    @Test
    fun gamePointsFollowTheResultsType() {
        fun points(type: String, correct: Boolean, moves: Int) =
            SheetPoints.sheetPoints(Sheet(resultsType = type, isCorrect = correct, moveCount = moves, points = 100))
        // From 100 points, 12 moves leave 98 under moves-beyond-ten and 88 under plain moves, and
        // even 500 moves still leave 5.
        assertEquals(98, points(Sheet.resultsMovesBeyondTen, true, 12))
        assertEquals(88, points(Sheet.resultsMoves, true, 12))
        assertEquals(5, points(Sheet.resultsMoves, true, 500))
        assertEquals(100, points(Sheet.resultsChoices, true, 0))
        assertEquals(100, points(Sheet.resultsText, true, 0))
        // A wrong answer scores 0, and so does an empty results type even when correct.
        assertEquals(0, points(Sheet.resultsChoices, false, 0))
        assertEquals(0, points("", true, 0))
    }
}
