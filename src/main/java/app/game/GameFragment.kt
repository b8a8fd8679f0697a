package app.game

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dao.AppDao
import app.model.Sheet
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import utils.ActivityUtils

/**
 * Base of the quizzes and the puzzle: the game sheet named by the "sheetId" argument, its state
 * and the result view of the layout.
 */
abstract class GameFragment : Fragment() {

    enum class GameState { INPROCESS, PLAY, WIN_OR_LOOSE }

    var gameState = GameState.INPROCESS

    val sheetId: String
        get() = requireArguments().getString(sheetIdKey()) ?: ""

    var currentSheet: Sheet? = null

    fun getAppActivity(): AppActivity = requireActivity() as AppActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentSheet = getAppActivity().dao.sheetDao().findById(sheetId)
    }

    fun onQuizzSubmitted() {
        gameState = GameState.WIN_OR_LOOSE
        showResult()
    }

    fun showResult() {
        view?.findViewById<View>(R.id.layoutGameResult)?.visibility = View.VISIBLE
    }

    fun hideResult() {
        view?.findViewById<View>(R.id.layoutGameResult)?.visibility = View.GONE
    }

    /** Forgets what was played on the sheet: moves, board, answers and completion. */
    fun resetProgress() {
        getAppActivity().dao.realm.executeTransaction { AppDao(it).sheetDao().resetGame(sheetId) }
        currentSheet = getAppActivity().dao.sheetDao().findById(sheetId)
    }

    fun defaultTextColor(): Int = ContextCompat.getColor(getAppActivity(), R.color.beauty_dark_gray)

    fun clearViews() {
        view?.clearFocus()
        ActivityUtils.hideKeyboard(getAppActivity())
    }

    companion object {
        fun sheetIdKey(): String = "sheetId"

        fun algoKey(): String = "algo"
    }
}
