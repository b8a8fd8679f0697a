/*
 * Shows a multiple-choice text quiz for one sheet. onViewCreated binds the shared question header,
 * inflates one QuizzAnswerHolder row per answer, and counts the correct answers to choose between
 * single and multiple choice. Tapping a row toggles its selection through updateAnswerView, which
 * also restyles the validate button by selection count. submit() records the user's picks, marks
 * every row right or wrong through isAllCorrect, saves the result in a Realm transaction and locks
 * the rows. A sheet that is already completed is shown straight away in its evaluated state.
 */
package app.quizz

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.commerce.helpers.ViewStyler
import com.facebook.common.util.UriUtil
import com.github.clans.fab.FloatingActionMenu
import com.facebook.drawee.generic.RoundingParams
import com.lesscouts.janu.R
import app.dao.AppDao
import utils.Dimens

class MultipleTextChoicesQuizzFragment : BaseQuizzFragment() {
    /**
     * Holders for the answer rows, in the sheet's answer order. The list is replaced wholesale in
     * onViewCreated and read by every selection and evaluation method.
     */
    private var answerViews = ArrayList<QuizzAnswerHolder>()

    companion object {
        private val TAG = "MultipleTextChoicesQuizzFragment"
        private val ARG_CATEGORY_ID = "categoryId"
        private val ARG_SHEET_ID = "sheetId"
        fun getTag(): String {
            return TAG
        }

        // categoryId may be null and is stored as null in the arguments bundle.
        fun newInstance(sheetId: String, categoryId: String?): MultipleTextChoicesQuizzFragment {
            val frag = MultipleTextChoicesQuizzFragment()
            val args = Bundle()
            args.putString(ARG_SHEET_ID, sheetId)
            args.putString(ARG_CATEGORY_ID, categoryId)
            frag.arguments = args
            return frag
        }
    }

    /**
     * selected is the state to give the row. correct switches from plain selection styling to
     * evaluation styling: a check for a row shown as selected, a red cancel for one shown as
     * unselected. isSelected is updated after the icon, and then the validate button is restyled
     * from the new selection count.
     */
    private fun updateAnswerView(holder: QuizzAnswerHolder, selected: Boolean, correct: Boolean) {
        if (selected) {
            // With a single expected answer, selecting one clears the others
            if (!correct && singleChoice && countSelected() == 1) {
                // countSelected() does not yet include this holder, so a count of 1 means another
                // row is already selected. For example, with A selected and B tapped, every row
                // including B is reset, then B is marked below, leaving only B. The reset calls
                // pass selected=false, so they cannot recurse again.
                for (other in answerViews) {
                    updateAnswerView(other, false, false)
                }
            }

            if (correct) {
                ViewStyler.setResourceImage(
                    holder.image,
                    R.drawable.check_box,
                    Color.WHITE,
                    ContextCompat.getColor(getAppActivity(), R.color.action_button_green)
                )
            } else {
                ViewStyler.setResourceImage(
                    holder.image,
                    R.drawable.check_box,
                    ContextCompat.getColor(getAppActivity(), R.color.action_button_green),
                    Color.WHITE
                )
                // Unevaluated selection gets rounded corners of radius 7 with a green border of
                // width 1 over a white overlay.
                val roundingParams = RoundingParams.fromCornersRadius(7f)
                roundingParams.setOverlayColor(Color.WHITE)
                roundingParams.setBorder(ContextCompat.getColor(getAppActivity(), R.color.action_button_green), 1f)
                roundingParams.setPaintFilterBitmap(true)
                holder.image.hierarchy.setRoundingParams(roundingParams)
            }
        } else {
            if (correct) {
                ViewStyler.setResourceImage(
                    holder.image,
                    R.drawable.cancel,
                    Color.WHITE,
                    ContextCompat.getColor(getAppActivity(), R.color.beauty_red)
                )
            } else {
                ViewStyler.setResourceImage(
                    holder.image,
                    R.drawable.cancel,
                    ContextCompat.getColor(getAppActivity(), R.color.beauty_light_gray_solid),
                    ContextCompat.getColor(getAppActivity(), R.color.beauty_light_gray_solid)
                )
                // Unselected, unevaluated rows get the same rounding but with a dark gray border.
                val roundingParams = RoundingParams.fromCornersRadius(7f)
                roundingParams.setOverlayColor(Color.WHITE)
                roundingParams.setBorder(ContextCompat.getColor(getAppActivity(), R.color.beauty_dark_gray), 1f)
                roundingParams.setPaintFilterBitmap(true)
                holder.image.hierarchy.setRoundingParams(roundingParams)
            }
        }

        holder.isSelected = selected

        // With nothing selected the button is styled gray as a disabled cue; submit() separately
        // ignores taps in that state.
        if (countSelected() == 0) {
            ViewStyler.applyRippleBackground(
                requireView().findViewById<Button>(R.id.buttonValid),
                ContextCompat.getColor(getAppActivity(), R.color.beauty_light_gray_solid),
                false,
                ViewStyler.buildCornerRadii(
                    true, true, Dimens.dpToPx(getAppActivity(), 5f)
                )
            )
            requireView().findViewById<Button>(R.id.buttonValid)
                .setTextColor(ContextCompat.getColor(getAppActivity(), R.color.beauty_gray3))
        } else {
            ViewStyler.applyRippleBackground(
                requireView().findViewById<Button>(R.id.buttonValid),
                ContextCompat.getColor(getAppActivity(), R.color.action_button_green),
                false,
                ViewStyler.buildCornerRadii(
                    true, true, Dimens.dpToPx(getAppActivity(), 5f)
                )
            )
            requireView().findViewById<Button>(R.id.buttonValid).setTextColor(Color.WHITE)
        }
    }

    private fun countSelected(): Int {
        var selected = 0
        for (holder in answerViews) {
            if (holder.isSelected) {
                selected++
            }
        }
        return selected
    }

    /**
     * Sets each row's starting look and returns how many answers are marked correct. For a
     * completed sheet, rows become untappable and show the stored isChecked choices in evaluation
     * styling. Otherwise every row is reset to unselected, overriding the isChecked value the
     * holder started with.
     */
    private fun bindAnswers(): Int {
        var correctCount = 0
        val sheet = getAppActivity().dao.sheetDao().findById(sheetId)

        for (holder in answerViews) {
            if (sheet != null && sheet.isCompleted) {
                holder.layout.setOnClickListener(null)
                updateAnswerView(holder, holder.answer.isChecked, true)
            } else {
                updateAnswerView(holder, false, false)
            }

            if (holder.answer.isCorrect) {
                correctCount++
            }
        }

        return correctCount
    }

    /**
     * True only when exactly one answer is correct; selecting a row then clears the others. It
     * stays false until bindAnswers has run, and zero correct answers also counts as multiple
     * choice.
     */
    private var singleChoice = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_multipletextchoicesquizz, container, false)
    }

    /**
     * Evaluates and displays the result. Each correct answer is drawn selected with a check, even
     * if the user missed it, a wrongly picked answer is drawn unselected with a red cancel, and
     * untouched wrong answers stay gray. Returns true only when the picks match the set of correct
     * answers exactly. Because it rewrites isSelected, later countSelected() calls no longer
     * reflect the user's picks.
     */
    fun isAllCorrect(): Boolean {
        // Counted before the loop changes the selections. When the answer is correct the picks
        // equal the correct set, so two correct answers both picked give the plural label.
        var selected = countSelected()
        var correct = true

        for (holder in answerViews) {
            if (holder.answer.isCorrect) {
                if (holder.isSelected) {
                    updateAnswerView(holder, true, true)
                } else {
                    // A missed correct answer is still drawn as selected to reveal it, but it
                    // makes the result wrong.
                    updateAnswerView(holder, true, true)
                    correct = false
                }
            } else if (holder.isSelected) {
                updateAnswerView(holder, false, true)
                correct = false
            } else {
                updateAnswerView(holder, false, false)
            }
        }

        val buttonValid = requireView().findViewById<Button>(R.id.buttonValid)
        updateValidButton(buttonValid, correct, selected > 1)

        return correct
    }

    override fun submit() {
        // With no row selected the tap is ignored and nothing is saved.
        if (countSelected() > 0) {
            // Captured before isAllCorrect overwrites isSelected, so each pair holds an answer's
            // text with what the user actually picked.
            val values: ArrayList<Pair<String?, Boolean?>> = ArrayList()
            for (holder in answerViews) {
                values.add(Pair(holder.answer.text, holder.isSelected))
            }

            val correct = isAllCorrect()
            onQuizzSubmitted()
            // The DAO is rebuilt on the transaction's realm so that the save runs inside this
            // transaction.
            getAppActivity().dao.realm.executeTransaction { realm ->
                val dao = AppDao(realm)
                dao.sheetDao().saveAnswers(
                    sheetId,
                    values,
                    correct
                )
            }

            val fabMenu = requireView().findViewById<FloatingActionMenu>(R.id.floatingActionMenu)
            fabMenu.setVisibility(View.VISIBLE)
            fabMenu.showMenuButton(true)

            // Rows stop responding to taps so the evaluated display cannot be changed.
            for (holder in answerViews) {
                holder.layout.setOnClickListener(null)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sheet = currentSheet
        if (sheet != null) {
            val textViewIntroduction =
                requireView().findViewById<TextView>(R.id.textViewIntroduction)
            val textViewQuizzQuestion =
                requireView().findViewById<TextView>(R.id.textViewQuizzQuestion)
            val buttonValid = requireView().findViewById<Button>(R.id.buttonValid)
            val imageViewQuizz =
                requireView().findViewById<ImageView>(R.id.imageViewQuizz)

            bindQuestion(
                textViewIntroduction, textViewQuizzQuestion, buttonValid, imageViewQuizz
            )

            val answers = sheet.answers

            // Each row is inflated against the response container for its layout params but is
            // attached manually with addView.
            val views = ArrayList<QuizzAnswerHolder>()
            for (answer in answers) {
                val holder = QuizzAnswerHolder(
                    getAppActivity(),
                    layoutInflater.inflate(
                        R.layout.quizz_response,
                        requireView().findViewById<LinearLayout>(R.id.linear_layout_quizz_responses),
                        false
                    ) as LinearLayout,
                    answer
                )
                holder.image.setImageURI(
                    Uri.Builder()
                        .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                        .path(R.drawable.uncheck_box.toString())
                        .build()
                )
                // Taps toggle the row's selection in plain, unevaluated styling.
                holder.layout.setOnClickListener {
                    updateAnswerView(
                        holder,
                        !holder.isSelected,
                        false
                    )
                }
                holder.text.setText(answer.text)

                requireView().findViewById<LinearLayout>(R.id.linear_layout_quizz_responses)
                    .addView(holder.layout)

                views.add(holder)
            }

            // Must be assigned before bindAnswers, which iterates answerViews.
            answerViews = views

            singleChoice = (bindAnswers() == 1)

            // A completed sheet allows no further submission; isAllCorrect redraws its evaluated
            // state from the stored choices restored by bindAnswers.
            if (sheet.isCompleted) {
                requireView().findViewById<Button>(R.id.buttonValid).setOnClickListener(null)
                isAllCorrect()
            }
        }
    }
}
