/*
 * Shows one survey question inside a parent SurveyFragment, either as three mood images or as a
 * free-text field, and stores the answer in Realm. onStart calls loadQuestion, which fetches the
 * question asynchronously and binds it from a change listener; bindQuestion restores any saved
 * answer and wires the next button. That button saves the response asynchronously and then
 * goToNextQuestion either asks the parent to show the following position or marks the survey done,
 * pops the survey screen and shows a completion dialog. onStop saves the current answer
 * synchronously and detaches the listener. selectedImage is the single chosen mood view shared by
 * selectImage, getResponse and bindQuestion.
 */
package app.survey

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import app.commerce.helpers.ViewStyler
import app.dao.AppDao
import app.model.MoodEntry
import app.model.Offer
import utils.ActivityUtils
import utils.Dimens
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import io.realm.Realm
import io.realm.RealmObjectChangeListener

/**
 * Must be hosted as a child of a SurveyFragment inside an AppActivity, because onCreate casts both
 * without checks.
 */
class SurveyQuestionFragment : Fragment() {

    companion object {
        val TAG = "SurveyQuestionFragment"

        private val ARG_SURVEY_ID = "surveyId"
        private val ARG_QUESTION_ID = "questionId"
        private val ARG_POSITION = "position"

        /**
         * The ids and position go into the arguments bundle under the same keys that
         * onSaveInstanceState writes, so onCreate reads either source the same way.
         */
        fun newInstance(surveyId: Long, questionId: Long, position: Int): SurveyQuestionFragment {
            val fragment = SurveyQuestionFragment()
            val args = Bundle().apply {
                putLong(ARG_SURVEY_ID, surveyId)
                putLong(ARG_QUESTION_ID, questionId)
                putInt(ARG_POSITION, position)
            }
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Set in onCreate; the cast there throws if the host activity is not an AppActivity.
     */
    lateinit var appActivity: AppActivity

    private var surveyId: Long = 0
    private var questionId : Long = 0
    private var position : Int = 0
    private var accentColor : Int = 0
    private var grayColor : Int = 0
    /**
     * Taken from parentFragment in onCreate; its items list gives the question count used for the
     * toolbar counter, button labels and navigation.
     */
    lateinit var surveyFragment : SurveyFragment
    /**
     * The asynchronously loaded Realm object whose listener drives binding; it is kept so its
     * listeners can be removed on the next load and in onStop.
     */
    private var question : Offer? = null
    /**
     * Null means no mood is chosen; otherwise it is one of the three mood image views.
     */
    private var selectedImage : ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appActivity = activity as AppActivity
        surveyFragment = parentFragment as SurveyFragment

        // Saved state wins over the arguments. Both carry the same three keys, and if neither
        // exists the fields keep their default of 0.
        val args = savedInstanceState ?: this.arguments
        args?.apply {
            surveyId = getLong(ARG_SURVEY_ID)
            questionId = getLong(ARG_QUESTION_ID)
            position = getInt(ARG_POSITION)
        }

        // Both colors are resolved once here and reused for the title, the selected mood tint, the
        // grayed moods and the button ripple.
        accentColor = appActivity.getPrimaryColor()
        grayColor = ContextCompat.getColor(appActivity, R.color.beauty_dark_gray)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_survey_child, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putLong(ARG_SURVEY_ID, surveyId)
        outState.putLong(ARG_QUESTION_ID, questionId)
        outState.putInt(ARG_POSITION, position)
    }

    fun loadQuestion() {
        // Old listeners are cleared first so that a repeated onStart does not stack a second
        // listener on the previous result.
        question?.removeAllChangeListeners()
        // findFirstAsync returns an object that is not loaded yet; the listener below fires once
        // it loads and again on later changes.
        question = appActivity.dao.surveyDao().getOfferById(questionId).findFirstAsync()
        question?.addChangeListener(RealmObjectChangeListener<Offer> { question, changeSet ->
            if (question != null && question.isValid()) {
                // A valid object is rebound on every change, and each bind resets the selection
                // and the button.
                bindQuestion(question)

                // Only phones update the toolbar counter, which shows the 1-based position over
                // the parent's item count; position 2 with 5 items gives "(3/5)", and a null list
                // shows "/0".
                if (!appActivity.resources.getBoolean(R.bool.isTablet)) {
                    val countText =  appActivity.findViewById<TextView>(R.id.toolbar_count)
                    countText.text = "${appActivity.getString(R.string.survey)} (${position + 1}/${surveyFragment.items?.size ?: 0})"
                }
            } else {
                // When no valid question exists, the next button is hidden so no answer can be
                // saved for it.
                requireView().findViewById<Button>(R.id.button_next_question).visibility = View.GONE
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Loading here pairs with the listener removal in onStop, so the listener is only attached
        // while the fragment is started.
        loadQuestion()
    }

    override fun onStop() {
        // Store the current answer before the fragment stops
        val question = appActivity.dao.surveyDao()
                .getOfferById(questionId)
                .findFirst()

        // The question's stored type decides whether the free-text field or the mood selection is
        // read, matching how bindQuestion displayed it.
        if (question != null) {
            val response = getResponse(question.type == Offer.TYPE_FREE)
            val date = appActivity.getAppPreferences().selectedDate
            // The write is synchronous, so the answer is stored before the fragment finishes
            // stopping.
            appActivity.dao.realm.executeTransaction {
                AppDao(it).surveyDao().putSurveyResult(
                        date = date,
                        surveyId = surveyId,
                        questionId = questionId,
                        note = response)
            }
        }

        // Detaching the listener stops late Realm updates from binding views while the fragment is
        // stopped.
        this.question?.removeAllChangeListeners()

        super.onStop()
        ActivityUtils.hideKeyboard(appActivity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title takes the accent color; the other views are themed later in bindQuestion.
        view.findViewById<TextView>(R.id.survey_question_title_text_view).setTextColor(accentColor)

        // Each of the three mood images sends itself to selectImage, which handles selecting,
        // switching and deselecting.
        view.findViewById<ImageView>(R.id.image_angry).setOnClickListener {
            selectImage(requireView().findViewById<ImageView>(R.id.image_angry))
        }

        view.findViewById<ImageView>(R.id.image_normal).setOnClickListener {
            selectImage(requireView().findViewById<ImageView>(R.id.image_normal))
        }

        view.findViewById<ImageView>(R.id.image_smile).setOnClickListener {
            selectImage(requireView().findViewById<ImageView>(R.id.image_smile))
        }

        // Effects
        val button = requireView().findViewById<Button>(R.id.button_next_question)

        // The next button gets an accent-colored ripple with 5dp rounded corners on both ends and
        // a 1dp stroke.
        ViewStyler.applyRippleBackground(view = button,
                color = accentColor,
                forceWhiteBGColor = false,
                cornerRadius = ViewStyler.buildCornerRadii(startRounded = true, endRounded = true, radius = Dimens.dpToPx(appActivity, 5f)),
                strokeWidth = Dimens.dpToPx(appActivity, 1f).toInt())
    }

    /**
     * Tapping the selected mood again clears the choice and grays it. Choosing a mood with none
     * selected sets the button to continue (send on the last question). Switching moods grays the
     * old one and leaves the
     * button text as it is.
     */
    fun selectImage(newImageView: ImageView) {
        if (selectedImage != null) {
            val selectedImage = selectedImage!!
            // The previous choice is grayed before deciding whether this tap deselects it or
            // replaces it.
            selectedImage.drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(grayColor, BlendModeCompat.SRC_ATOP)

            // Matching ids mean the same mood was tapped again, so the selection is cleared and
            // the button falls back to skip.
            if (newImageView.id == selectedImage.id) {
                this.selectedImage = null
                val button = requireView().findViewById<Button>(R.id.button_next_question)
                button.text = getString(R.string.skip)

                return
            }
        } else {
            val button = requireView().findViewById<Button>(R.id.button_next_question)
            // The last position gets send; for example, with 4 items, position 3 shows send. A
            // null item list gives a size of 0, so the check against -1 fails and continue is
            // shown.
            button.text = getString(if (position == (surveyFragment.items?.size ?: 0) - 1) R.string.send else R.string.text_continue)
        }

        // The new view is remembered and tinted with the accent color.
        this.selectedImage = newImageView
        newImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * A free-text answer is returned as typed and may be empty. A mood answer maps the selected
     * view id to a label, and no selection gives withoutLabel.
     */
    private fun getResponse(isFreeText: Boolean): String {
        return if (isFreeText) {
            // view!! throws if the view has already been destroyed, so this must run while the
            // view exists.
            val editText = view!!.findViewById<EditText>(R.id.answer)
            editText.text.toString()
        } else {
            if (selectedImage != null) {
                val view = view

                // Matching goes by view id in the order angry, normal, smile, which map to the
                // bad, middle and good labels.
                if (selectedImage!!.id == view!!.findViewById<ImageView>(R.id.image_angry).id) {
                    MoodEntry.badLabel
                }
                else if (selectedImage!!.id == view.findViewById<ImageView>(R.id.image_normal).id) {
                    MoodEntry.middleLabel
                }
                else if (selectedImage!!.id == view.findViewById<ImageView>(R.id.image_smile).id) {
                    MoodEntry.goodLabel
                }
                else {
                    MoodEntry.withoutLabel
                }
            } else {
                MoodEntry.withoutLabel
            }
        }
    }

    private fun bindQuestion(question: Offer) {
        val isFreeText = question.type == Offer.TYPE_FREE
        // The saved answer is looked up synchronously by survey and question id only, so any
        // stored result for this pair is restored.
        val result = appActivity.dao.surveyDao().getSurveyResult(surveyId = surveyId,
                questionId = questionId).findFirst()

        requireView().findViewById<TextView>(R.id.survey_question_title_text_view).text = question.title
        requireView().findViewById<TextView>(R.id.survey_question_description_text_view).text = question.body

        // The selection is reset because this method runs again on each change to the question
        // object.
        selectedImage = null

        if (!isFreeText) {
            val button = requireView().findViewById<Button>(R.id.button_next_question)
            // Mood mode starts at skip with all three moods grayed, before any saved choice is
            // reapplied.
            button.text = getString(R.string.skip)
            this.requireView().findViewById<ImageView>(R.id.image_angry).drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(grayColor, BlendModeCompat.SRC_ATOP))
            this.requireView().findViewById<ImageView>(R.id.image_normal).drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(grayColor, BlendModeCompat.SRC_ATOP))
            this.requireView().findViewById<ImageView>(R.id.image_smile).drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(grayColor, BlendModeCompat.SRC_ATOP))

            if (result != null) {
                // The stored label is mapped back to its image view; any other value, including
                // withoutLabel, leaves no mood selected.
                val selected = when(result.value) {
                    MoodEntry.badLabel -> this.view?.findViewById<ImageView>(R.id.image_angry)
                    MoodEntry.middleLabel -> this.view?.findViewById<ImageView>(R.id.image_normal)
                    MoodEntry.goodLabel -> this.view?.findViewById<ImageView>(R.id.image_smile)
                    else -> null
                }

                if (selected != null) {
                    // Going through selectImage with no current selection tints the view and sets
                    // the button text to continue or send.
                    selectImage(selected)
                }
            }

            // Mood questions show the mood row and hide the text field.
            this.requireView().findViewById<LinearLayout>(R.id.mood_layout).visibility = View.VISIBLE
            this.requireView().findViewById<EditText>(R.id.answer).visibility = View.GONE
        } else {
            if (result != null) {
                val response = result.value

                // withoutLabel is not shown as text, so that value never appears in the field.
                if (response != MoodEntry.withoutLabel) {
                    this.requireView().findViewById<EditText>(R.id.answer).setText(response)
                }
            }

            this.requireView().findViewById<LinearLayout>(R.id.mood_layout).visibility = View.GONE
            this.requireView().findViewById<EditText>(R.id.answer).visibility = View.VISIBLE
        }

        // The click listener is replaced on every bind, and it captures this bind's question type.
        this.requireView().findViewById<Button>(R.id.button_next_question).setOnClickListener {
            val typeIsFreeText = isFreeText
            val response = getResponse(typeIsFreeText)
            val date = appActivity.getAppPreferences().selectedDate

            // The write runs on a background Realm thread; goToNextQuestion runs only if it
            // succeeds, so a failed write leaves the user on this question.
            appActivity.dao.realm.executeTransactionAsync({
                val realmDao = AppDao(it)
                realmDao.surveyDao().putSurveyResult(
                        date = date,
                        surveyId = surveyId,
                        questionId = questionId,
                        note = response)
            }, Realm.Transaction.OnSuccess {
                goToNextQuestion()
            })
        }

        // This label is applied last, so it replaces any text set above. A null or empty item list
        // hides the button completely.
        val itemsCount = surveyFragment.items?.size ?: 0

        if (itemsCount > 0) {
            this.requireView().findViewById<Button>(R.id.button_next_question).visibility = View.VISIBLE

            if (position == itemsCount - 1) {
                this.requireView().findViewById<Button>(R.id.button_next_question).text = appActivity.getString(R.string.send)
            } else  {
                this.requireView().findViewById<Button>(R.id.button_next_question).text = appActivity.getString(R.string.text_continue)
            }
        } else {
            this.requireView().findViewById<Button>(R.id.button_next_question).visibility = View.GONE
        }
    }

    private fun goToNextQuestion() {
        // A null item list counts as 0, and in that case nothing happens.
        val size = surveyFragment.items?.size ?: 0

        if (size > 0) {
            // With 3 items, position 1 moves to position 2, while position 2 falls through to
            // closing the survey.
            if (position  + 1 < size) {
                surveyFragment.navigateToQuestion(position + 1)

                return
            } else {
                // Close survey
                val date = appActivity.getAppPreferences().selectedDate
                // The completed survey is marked done for the date currently selected in
                // preferences.
                appActivity.dao.realm.executeTransactionAsync({
                    AppDao(it).surveyDao().markLatestSurveyDone(
                        date = date,
                        surveyId = surveyId
                    )
                }, Realm.Transaction.OnSuccess {
                    // The back stack is popped only when the top fragment in the container is the
                    // SurveyFragment, so the survey closes without popping another screen.
                    val lastFragment = appActivity.supportFragmentManager.findFragmentById(R.id.fragment_container)

                    if (lastFragment !== null && lastFragment is SurveyFragment) {
                        appActivity.supportFragmentManager.popBackStack()
                    }

                    // The completion dialog uses the feedback icon tinted green; the !! throws if
                    // that drawable cannot be loaded.
                    val surveyCompletionModal = MaterialDialog.Builder(this.appActivity)
                            .title(getString(R.string.survey_sent))
                            .icon(ContextCompat.getDrawable(appActivity, R.drawable.ic_feedback_black_24dp)!!.apply {
                                this.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(appActivity, R.color.beauty_green), BlendModeCompat.SRC_ATOP)
                            })
                            .positiveText(android.R.string.ok)

                    // The dialog is shown after the survey is marked done and the survey screen is
                    // popped.
                    surveyCompletionModal.show()
                })
            }
        }
    }
}
