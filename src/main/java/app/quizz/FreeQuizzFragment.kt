/*
 * Shows one free-text quiz question and grades what the user types against the current sheet's
 * stored answers. For a sheet not yet answered, a text watcher turns the valid button green while
 * the field holds non-blank text. submit() then grades the text, saves it through the sheet dao
 * inside a Realm transaction and shows the result. A completed sheet is shown read-only, with the
 * saved response coloured green or red and, when it is wrong, a list of accepted answers. The
 * sheetId and currentSheet values come from the base fragment, and pendingClear links
 * onViewCreated to onResume.
 */
package app.quizz

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lesscouts.janu.R
import app.dao.AppDao
import app.commerce.helpers.ViewStyler
import io.realm.Realm
import text.TextNormalizer
import utils.ActivityUtils
import utils.Dimens
import java.util.Locale

class FreeQuizzFragment : BaseQuizzFragment() {

    /**
     * Set true by onViewCreated whenever a sheet exists and consumed by the next onResume. Any
     * text already in the field at that first resume is wiped for an unanswered sheet, and later
     * resumes keep what the user typed.
     */
    private var pendingClear: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class's return value is discarded; this layout is the one returned.
        super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )
        return inflater.inflate(R.layout.fragment_freequizz, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The response field may still hold focus when the view goes away, so the keyboard is
        // closed along with it.
        ActivityUtils.hideKeyboard(getAppActivity())
    }

    /**
     * Grades the field's current text. Each answer becomes a group of comma-separated
     * alternatives. The response is right only if it holds at least one alternative from every
     * correct group and none from any incorrect group. Example: correct answer "Paris, City of
     * Light" and incorrect answer "Lyon" give the groups [" paris ", " city of light "] and ["
     * lyon "]. The response "it is paris" passes, "parisian" fails because " paris " is not found,
     * and "paris or lyon" fails.
     */
    fun isCorrectResponse(): Boolean {
        // Commas and newlines become spaces so that words separated only by them still get a space
        // boundary. Extra spaces are not collapsed.
        val quizzUserResponse = requireView().findViewById<EditText>(R.id.editTextResponse).text.toString()
            .lowercase(Locale.getDefault())
            .replace(",", " ")
            .replace("\n", " ")
            .trim { it <= ' ' }
        // Padding gives the first and last words a surrounding space, so they can match the
        // space-padded alternatives below.
        val paddedResponse = " " + TextNormalizer.normalize(quizzUserResponse) + " "
        val validWordGroups = mutableListOf<List<String>>()
        val invalidWordGroups = mutableListOf<List<String>>()
        // If the sheet is not found, no groups are built and the result falls to false.
        getAppActivity().dao.sheetDao().findById(sheetId)?.answers?.forEach { answer ->
            val answerText = answer.text.trim { it <= ' ' }.toString()
            // The answer side is lowercased after normalization, while the response was lowercased
            // before it.
            val normalizedAnswer = TextNormalizer.normalize(answerText).toString().lowercase(Locale.getDefault())
            if (normalizedAnswer.isNotEmpty()) {
                // dropLastWhile only removes trailing empty pieces; blank pieces inside the list
                // are skipped by the check below.
                val answerWords = normalizedAnswer.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val wordList = mutableListOf<String>()
                for (validWord in answerWords) {
                    if (validWord.trim { it <= ' ' }.isNotEmpty()) wordList.add(
                        // I've used spaces to avoid matching on part of any word.
                        " " + validWord.trim { it <= ' ' } + " "
                    )
                }
                // An answer that is blank or only commas adds no group, so it neither requires nor
                // forbids anything.
                if (wordList.isNotEmpty()) {
                    if (answer.isCorrect) validWordGroups.add(wordList) else invalidWordGroups.add(wordList)
                }
            }
        }
        var correctResponse = true
        if (validWordGroups.isNotEmpty()) {
            for (wordGroup in validWordGroups) {
                var containsAny = false
                for (word in wordGroup) {
                    // contains is a plain substring test, so the padding is what limits it to
                    // whole words or whole phrases.
                    if (paddedResponse.contains(word)) {
                        containsAny = true
                        break
                    }
                }
                if (!containsAny) {
                    // every group of valid words needs at least one match
                    correctResponse = false
                    break
                }
            }
            // any word of an invalid answer makes the response wrong
            if (correctResponse && invalidWordGroups.isNotEmpty()) {
                for (wordGroup in invalidWordGroups) {
                    var containsAny = false
                    for (word in wordGroup) {
                        if (paddedResponse.contains(word)) {
                            containsAny = true
                            break
                        }
                    }
                    if (containsAny) {
                        correctResponse = false
                        break
                    }
                }
            }
        } else {
            // With no usable correct answer, every response is graded wrong.
            correctResponse = false
        }
        return correctResponse
    }

    /**
     * Does nothing unless the stored sheet is completed. On success only the colour changes. On
     * failure it lists the first non-blank alternative of each correct answer, taken from the raw
     * answer text rather than the normalized text. For example, "Paris, City of Light" and
     * "France" show as "Paris, France".
     */
    fun showPreviousAnswers() {
        getAppActivity().dao.sheetDao().findById(sheetId)?.let {
            if (it.isCompleted) {
                requireView().findViewById<EditText>(R.id.editTextResponse).visibility = View.VISIBLE
                // The field stays visible but cannot be edited, so the saved response is shown and
                // not changed.
                requireView().findViewById<EditText>(R.id.editTextResponse).isEnabled = false
                if (it.isCorrect) {
                    requireView().findViewById<EditText>(R.id.editTextResponse).setTextColor(
                        ContextCompat.getColor(
                            getAppActivity(),
                            R.color.action_button_green
                        )
                    )
                    requireView().findViewById<TextView>(R.id.textViewCorrectAnswer).visibility = View.GONE
                } else {
                    var correctAnswers = ""
                    var correctAnswerCount = 0
                    it.answers.forEach { answer ->
                        if (answer.isCorrect) {
                            val answerText = answer.text.trim { it <= ' ' }.toString()
                            val validAnswers = answerText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            for (validWord in validAnswers) {
                                if (validWord.trim { it <= ' ' }.isNotEmpty()) {
                                    if (correctAnswerCount == 0) {
                                        correctAnswers += validWord.trim { it <= ' ' }
                                    } else {
                                        correctAnswers += ", " + validWord.trim { it <= ' ' }
                                    }
                                    correctAnswerCount += 1
                                    // Stops at the first non-blank alternative, so each correct
                                    // answer adds at most one entry.
                                    break
                                }
                            }
                        }
                    }
                    requireView().findViewById<EditText>(R.id.editTextResponse).setTextColor(
                        ContextCompat.getColor(
                            getAppActivity(),
                            R.color.beauty_red
                        )
                    )
                    requireView().findViewById<TextView>(R.id.textViewCorrectAnswer).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewCorrectAnswer).text = correctAnswers
                }
            }
        }
    }

    /**
     * Field text is only cleared for an unanswered sheet; a completed sheet keeps the saved
     * response set in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        val sheet = currentSheet
        sheet?.let {
            if (!it.isCompleted && pendingClear) {
                requireView().findViewById<EditText>(R.id.editTextResponse).setText("")
                pendingClear = false
            }
        }
    }

    /**
     * Ignores input that is empty after commas, newlines and surrounding whitespace are stripped,
     * the same test the text watcher uses. The untrimmed text is what gets saved.
     */
    override fun submit() {
        val quizzUserResponse = requireView().findViewById<EditText>(R.id.editTextResponse).getText().toString()
        val userResponseTrimmed = quizzUserResponse
            .replace(",", " ")
            .replace("\n", " ")
            .trim { it <= ' ' }
        val isEmpty = userResponseTrimmed.isEmpty()
        if (!isEmpty) {
            // isCorrectResponse reads the field itself, so it runs before clearViews.
            val correctResponse = isCorrectResponse()
            clearViews()
            // The Realm passed into the transaction block is handed on to submitResponse, so the
            // save runs inside this transaction. showPreviousAnswers runs afterwards so that its
            // dao lookup sees what was written.
            getAppActivity().dao.realm.executeTransaction {
                submitResponse(
                    quizzUserResponse,
                    correctResponse,
                    it
                )
            }
            showPreviousAnswers()
            // The grade was computed before clearViews, so it still holds even though the field
            // may have been reset.
            updateValidButton(requireView().findViewById<Button>(R.id.buttonValid), correctResponse, false)
        }
    }

    /**
     * Wraps the transaction's Realm in a new AppDao rather than using the activity's dao, so the
     * write goes through the realm of the open transaction.
     */
    private fun submitResponse(
        quizzUserResponse: String,
        correctResponse: Boolean,
        realm: Realm
    ) {
        AppDao(realm).sheetDao().saveFreeResponse(
            sheetId,
            quizzUserResponse,
            correctResponse
        )
    }

    /**
     * Binds the question first and then branches on completion. A completed sheet gets a read-only
     * display with the button's listener removed. An open sheet gets a grey, inactive-looking
     * button and a watcher that styles it as the user types.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        currentSheet?.let {
            bindQuestion(
                requireView().findViewById<TextView>(R.id.textViewIntroduction),
                requireView().findViewById<TextView>(R.id.textViewQuizzQuestion),
                requireView().findViewById<Button>(R.id.buttonValid),
                requireView().findViewById<ImageView>(R.id.imageViewQuizz)
            )
            // Set before the branch, so onResume clears the field once; for a completed sheet the
            // flag stays set but onResume never clears.
            pendingClear = true
            requireView().findViewById<EditText>(R.id.editTextResponse).setTextColor(defaultTextColor())
            if (it.isCompleted) {
                showPreviousAnswers()
                // Removing the listener keeps a completed sheet from being submitted again through
                // this button.
                requireView().findViewById<Button>(R.id.buttonValid).setOnClickListener(null)
                updateValidButton(requireView().findViewById<Button>(R.id.buttonValid), it.isCorrect, false)
                // Text is set after showPreviousAnswers has already coloured and disabled the
                // field.
                requireView().findViewById<EditText>(R.id.editTextResponse).setText(it.userResponse)
            } else {
                // Hidden until a wrong submission makes showPreviousAnswers reveal it.
                requireView().findViewById<TextView>(R.id.textViewCorrectAnswer).visibility = View.GONE
                ViewStyler.applyRippleBackground(
                    requireView().findViewById<Button>(R.id.buttonValid),
                    ContextCompat.getColor(getAppActivity(), R.color.beauty_light_gray_solid),
                    false,
                    ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(getAppActivity(), 5f))
                )
                requireView().findViewById<Button>(R.id.buttonValid).setTextColor(
                    ContextCompat.getColor(
                        getAppActivity(),
                        R.color.beauty_gray3
                    )
                )
                requireView().findViewById<EditText>(R.id.editTextResponse).addTextChangedListener(
                    object : TextWatcher {
                        // Tracks the current button style so the background is rebuilt only when
                        // the text switches between blank and non-blank. Typing "a" then "ab"
                        // restyles once, not twice.
                        private var buttonActive: Boolean = false
                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                        }

                        override fun afterTextChanged(s: Editable) {
                            // Same stripping as submit, so the button turns green exactly when
                            // submit would accept the text.
                            val userResponseTrimmed = s.toString()
                                .replace(",", " ")
                                .replace("\n", " ")
                                .trim { it <= ' ' }
                            if (userResponseTrimmed.isNotEmpty()) {
                                if (!buttonActive) {
                                    ViewStyler.applyRippleBackground(
                                        requireView().findViewById<Button>(R.id.buttonValid),
                                        ContextCompat.getColor(getAppActivity(), R.color.beauty_green),
                                        false,
                                        ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(getAppActivity(), 5f))
                                    )
                                    requireView().findViewById<Button>(R.id.buttonValid).setTextColor(
                                        Color.WHITE
                                    )
                                    buttonActive = true
                                }
                            } else {
                                if (buttonActive) {
                                    ViewStyler.applyRippleBackground(
                                        requireView().findViewById<Button>(R.id.buttonValid),
                                        ContextCompat.getColor(getAppActivity(), R.color.beauty_light_gray_solid),
                                        false,
                                        ViewStyler.buildCornerRadii(true, true, Dimens.dpToPx(getAppActivity(), 5f))
                                    )
                                    requireView().findViewById<Button>(R.id.buttonValid).setTextColor(
                                        ContextCompat.getColor(getAppActivity(), R.color.beauty_gray3)
                                    )
                                    buttonActive = false
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    companion object {
        /**
         * Public tag string for this fragment; the keys below stay private to newInstance.
         */
        val TAG: String = "FreeQuizzFragment"
        private val SHEET_ID_KEY: String = "sheetId"
        private val CATEGORY_ID_KEY: String = "categoryId"

        /**
         * Stores both ids in the arguments bundle under the private keys; categoryId may be null
         * and is stored as such.
         */
        fun newInstance(
            sheetId: String,
            categoryId: String?
        ): FreeQuizzFragment {
            val fragment = FreeQuizzFragment()
            val args = Bundle()
            args.putString(
                SHEET_ID_KEY,
                sheetId
            )
            args.putString(
                CATEGORY_ID_KEY,
                categoryId
            )
            fragment.arguments = args
            return fragment
        }
    }
}
