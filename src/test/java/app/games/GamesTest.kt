/*
 * End-to-end tests of the game screens (multiple-choice quiz, free-text quiz, puzzle, results list
 * and mood survey) in a launched AppActivity with the test backend running. Each test opens a
 * screen through SheetNavigator with open, which waits until a fragment of the wanted class is on
 * top and has a view. The tests then act on its views and check the sheet state stored in Realm
 * through sheet. Several tests pop the screen and reopen it to check that the saved state is shown
 * again and locked.
 */
package app.games

import android.content.Intent
import android.view.*
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.games.results.GameResultsFragment
import app.model.ImageFile
import app.navigation.SheetNavigator
import app.puzzle.PuzzleFragment
import app.quizz.*
import app.survey.SurveyFragment
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private lateinit var a: AppActivity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        TestApp.startBackend()
        a = TestApp.launch()
    }

    @After
    fun tearDown() = TestApp.settle()

    private fun top() = a.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Waits for a created view as well as the class, because v calls requireView on the result.
     */
    private fun <F : Fragment> open(c: Class<F>, go: () -> Unit): F { go(); TestApp.idleUntil { c.isInstance(top()) && top()!!.view != null }; return c.cast(top())!! }
    private fun sheet(id: String) = a.dao.sheetDao().findById(id)!!
    private fun v(f: Fragment, id: Int): View = f.requireView().findViewById(id)
    private fun rows(f: Fragment) = v(f, R.id.linear_layout_quizz_responses) as LinearLayout
    /**
     * For each answer row in order, the drawable resource its icon was created from, compared
     * below with known resources.
     */
    private fun icons(f: Fragment) = (0 until rows(f).childCount).map { shadowOf(rows(f).getChildAt(it).findViewById<ImageView>(R.id.simpleDraweeViewRadioButton).drawable).createdFromResId }

    @Test
    fun multipleChoiceQuiz() {
        var q = open(MultipleTextChoicesQuizzFragment::class.java) { SheetNavigator.openSheet(a, "501", null) }
        // Validating with nothing chosen must leave the sheet incomplete.
        v(q, R.id.buttonValid).performClick()
        assertTrue(!sheet("501").isCompleted && rows(q).childCount == 3)
        // Clicking row 0 and then row 1 leaves only row 1 checked, so a new click replaces the
        // earlier choice.
        rows(q).getChildAt(0).performClick(); rows(q).getChildAt(1).performClick()
        assertEquals(listOf(R.drawable.cancel, R.drawable.check_box, R.drawable.cancel), icons(q))
        v(q, R.id.buttonValid).performClick()
        // The chosen second answer is wrong, so the sheet is completed but not correct.
        assertTrue(sheet("501").isCompleted && !sheet("501").isCorrect)
        assertEquals(listOf(false, true, false), sheet("501").answers.map { it.isChecked })
        a.supportFragmentManager.popBackStack()
        q = open(MultipleTextChoicesQuizzFragment::class.java) { SheetNavigator.openSheet(a, "501", null) }
        // After reopening, row 0 shows check_box and the chosen row 1 shows cancel; neither the
        // rows nor the validate button take clicks any more.
        assertEquals(listOf(R.drawable.check_box, R.drawable.cancel, R.drawable.cancel), icons(q))
        assertTrue(!rows(q).getChildAt(2).hasOnClickListeners() && !v(q, R.id.buttonValid).hasOnClickListeners())
    }

    @Test
    fun freeTextQuiz() {
        var q = open(FreeQuizzFragment::class.java) { SheetNavigator.openSheet(a, "503", null) }
        val field = v(q, R.id.editTextResponse) as EditText
        // isCorrectResponse is probed without validating: a leading "la", upper case and an accent
        // still match, while extra words, a plural or a different word do not.
        val rule = listOf("la Meuse", "MEUSÉ", "Meuse ou Escaut", "les Meuses", "Rhin").map { field.setText(it); q.isCorrectResponse() }
        assertEquals(listOf(true, true, false, false, false), rule)
        field.setText("Escaut")
        v(q, R.id.buttonValid).performClick()
        assertTrue(sheet("503").isCompleted && !sheet("503").isCorrect && sheet("503").userResponse == "Escaut")
        a.supportFragmentManager.popBackStack()
        q = open(FreeQuizzFragment::class.java) { SheetNavigator.openSheet(a, "503", null) }
        // After reopening, the expected answer is shown and the field is locked.
        assertEquals("Meuse", (v(q, R.id.textViewCorrectAnswer) as TextView).text.toString())
        assertTrue(!v(q, R.id.editTextResponse).isEnabled)
    }

    /**
     * Builds an ACTION_DROP DragEvent by reflection on the obtain method with the most parameters:
     * ints get the action, floats 0, booleans false, the first Object parameter the dragged view
     * and every other parameter null.
     */
    private fun drop(onto: View, dragged: View) {
        val m = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxByOrNull { it.parameterCount }!!
        var first = true
        val args = m.parameterTypes.map { t ->
            when (t) { Int::class.javaPrimitiveType -> DragEvent.ACTION_DROP; Float::class.javaPrimitiveType -> 0f; Boolean::class.javaPrimitiveType -> false
                // Only the first Object parameter receives the dragged view; first is cleared once
                // it is used.
                Any::class.java -> if (first) { first = false; dragged } else null; else -> null }
        }
        onto.dispatchDragEvent(m.invoke(null, *args.toTypedArray()) as DragEvent)
    }

    /**
     * Reads a private field of the fragment by reflection.
     */
    private fun field(p: PuzzleFragment, name: String) = PuzzleFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(p)

    @Test
    fun puzzle() {
        // Waits for a downloaded image file owned by sheet 504 before opening the puzzle.
        TestApp.idleUntil { a.dao.realm.where(ImageFile::class.java).equalTo("ownerId", "504").equalTo("downloaded", true).count() > 0 }
        val p = open(PuzzleFragment::class.java) { SheetNavigator.openSheet(a, "504", null) }
        val board = v(p, R.id.puzzleBoard) as LinearLayout
        // Tiles in row-major order: index i sits in row i / 3, column i % 3, so tile 5 is row 1,
        // column 2.
        val tiles = (0 until 9).map { (board.getChildAt(it / 3) as LinearLayout).getChildAt(it % 3) as ImageView }
        val pieces = field(p, "solvedPieces") as List<*>
        // The board shows exactly the solved pieces, in some order.
        assertEquals(pieces.toSet(), tiles.map { it.drawable }.toSet())
        // One drop counts as one move and marks the sheet started.
        drop(tiles[1], tiles[0])
        assertTrue(sheet("504").moveCount == 1 && sheet("504").isStarted)
        // Each solved piece is dropped onto its tile from wherever it sits now; tiles already
        // placed keep their piece as i moves on.
        pieces.forEachIndexed { i, piece -> if (tiles[i].drawable !== piece) drop(tiles[i], tiles.first { it.drawable === piece }) }
        // The board image path is set some time after the last drop, so the test waits for it.
        TestApp.idleUntil { sheet("504").boardImagePath.isNotEmpty() }
        assertTrue(sheet("504").isCompleted && v(p, R.id.layoutGameResult).visibility == View.VISIBLE)
        // An ACTION_DOWN (0) touch on the solved board must leave dragSource null.
        tiles[4].dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1f, 1f, 0))
        assertEquals(null, field(p, "dragSource"))
        // The fab restarts the game: the next drop counts as move 1 again, and completion and the
        // board image path are cleared.
        v(p, R.id.fab).performClick()
        drop(tiles[1], tiles[0])
        assertTrue(!sheet("504").isCompleted && sheet("504").moveCount == 1 && sheet("504").boardImagePath.isEmpty())
        a.supportFragmentManager.popBackStack()
        // After the screen is left, the board image path is expected to be set again.
        TestApp.idleUntil { sheet("504").boardImagePath.isNotEmpty() }
    }

    @Test
    fun gameResults() {
        a.dao.realm.executeTransaction {
            val d = app.dao.AppDao(it).sheetDao()
            // One stored result per game: a correct choice for 501, a wrong free answer for 503
            // and a puzzle done in 12 moves for 504.
            d.saveAnswers("501", listOf(Pair("Bruxelles", true)), true); d.saveFreeResponse("503", "Escaut", false); d.completeSheet("504", 12)
        }
        val r = open(GameResultsFragment::class.java) { SheetNavigator.openGameResults(a) }
        TestApp.idleUntil { (v(r, R.id.recyclerViewSheetsPlayed) as RecyclerView).adapter!!.itemCount == 3 }
        val list = v(r, R.id.recyclerViewSheetsPlayed) as RecyclerView
        @Suppress("UNCHECKED_CAST") val ad = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Rows are created and bound by hand, one per played sheet.
        val rows = (0 until 3).map { i -> ad.createViewHolder(list, 0).also { ad.onBindViewHolder(it, i) }.itemView }
        fun t(row: Int, id: Int) = rows[row].findViewById<TextView>(id).text.toString()
        // Points 10, 0 and 98 add up to the 108 shown as the score.
        assertEquals(listOf("10", "0", "98"), (0 until 3).map { t(it, R.id.textViewPoints) })
        assertEquals(a.getString(R.string.number_of_move, 12), t(2, R.id.textViewMyAnswer))
        assertEquals("108 ${a.getString(R.string.points)}", (v(r, R.id.textViewScore) as TextView).text.toString())
        v(r, R.id.buttonShare).performClick()
        // Sharing starts a chooser, and its wrapped intent must carry a stream.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM))
        v(r, R.id.buttonRestart).performClick()
        // -1 is the dialog's positive button, confirming the restart; the list then empties and
        // the puzzle is no longer completed.
        TestApp.latestDialog()!!.getButton(-1).performClick()
        TestApp.idleUntil { list.adapter!!.itemCount == 0 && !sheet("504").isCompleted }
    }

    @Test
    fun moodSurvey() {
        var s = open(SurveyFragment::class.java) { SheetNavigator.openSurvey(a) }
        fun page() = s.childFragmentManager.findFragmentById(R.id.survey_question_container)!!
        // Waits until the first question's title has text before checking which inputs it shows.
        TestApp.idleUntil { (v(page(), R.id.survey_question_title_text_view) as TextView).text.isNotEmpty() }
        // The first question shows the mood icons and hides the text answer.
        assertTrue(v(page(), R.id.mood_layout).visibility == View.VISIBLE && v(page(), R.id.answer).visibility == View.GONE)
        v(page(), R.id.image_smile).performClick()
        v(page(), R.id.button_next_question).performClick()
        TestApp.idleUntil { v(page(), R.id.answer).visibility == View.VISIBLE }
        (v(page(), R.id.answer) as EditText).setText("Plus de jeux")
        a.supportFragmentManager.popBackStack()
        s = open(SurveyFragment::class.java) { SheetNavigator.openSurvey(a) }
        // Waits until the smile icon has a color filter again after reopening.
        TestApp.idleUntil { (v(page(), R.id.image_smile) as ImageView).colorFilter != null }
        // Jumps to the second question (index 1), where the unsent text must be restored.
        s.navigateToQuestion(1)
        TestApp.idleUntil { (v(page(), R.id.answer) as EditText).text.toString() == "Plus de jeux" }
        // Next on this question ends the survey and closes the screen.
        v(page(), R.id.button_next_question).performClick()
        TestApp.idleUntil { top() !is SurveyFragment }
        // One done survey and a dialog titled with survey_sent confirm the submission.
        assertEquals(1L, a.dao.surveyDao().doneSurveys().count())
        assertEquals(a.getString(R.string.survey_sent), shadowOf(TestApp.latestDialog()!!).title.toString())
    }
}
