/*
 * Wraps one inflated answer row. It looks up the row's icon and text views by id, keeps the answer
 * the row shows, and tracks whether the row is selected, starting from the answer's stored
 * isChecked value. The fragment reads and changes isSelected directly.
 */
package app.quizz

import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.app720.app.AppActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.lesscouts.janu.R
import app.model.QuizzAnswer

class QuizzAnswerHolder(
    activity: AppActivity,
    linearLayoutRoot: LinearLayout,
    val answer: QuizzAnswer
) {
    val image: SimpleDraweeView
    val text: TextView

    var isSelected: Boolean
    private val activity: AppActivity
    private val linearLayoutRoot: LinearLayout

    val layout: LinearLayout
        get() = linearLayoutRoot

    init {
        this.activity = activity
        this.linearLayoutRoot = linearLayoutRoot
        image = linearLayoutRoot.findViewById(R.id.simpleDraweeViewRadioButton)
        text = linearLayoutRoot.findViewById(R.id.textViewResponse)
        isSelected = answer.isChecked
    }
}
