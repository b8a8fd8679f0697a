/*
 * onCreate reads the survey id from the app preferences and the question results from the survey
 * DAO. onViewCreated then shows the first question in a child container, and navigateToQuestion
 * replaces that page with the one for any position.
 */
package app.survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.model.Offer
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import io.realm.RealmResults

/**
 * The mood survey: the enabled questions, one SurveyQuestionFragment page at a time. The survey is
 * the app's own, so its id is the app id.
 */
class SurveyFragment : Fragment() {

    var items: RealmResults<Offer>? = null

    private var surveyId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appActivity = activity as AppActivity
        surveyId = appActivity.getAppPreferences().appId
        items = appActivity.dao.surveyDao().questionsQuery().findAll()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_survey, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only on a fresh start, because after recreation the child fragment manager restores
        // the page it was showing. Replacing it here would reset the survey to the first question.
        if (savedInstanceState == null) {
            navigateToQuestion(0)
        }
    }

    fun navigateToQuestion(position: Int) {
        // An out-of-range position, or items still null, returns without a transaction. Navigating
        // past the last question therefore leaves the current page in place.
        val question = items?.getOrNull(position) ?: return
        childFragmentManager.beginTransaction()
            .replace(R.id.survey_question_container, SurveyQuestionFragment.newInstance(surveyId, question.id, position))
            .commit()
    }

    companion object {
        val TAG = "SurveyFragment"

        fun newInstance(): SurveyFragment = SurveyFragment()
    }
}
