package app.quizz

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.commerce.helpers.ViewStyler
import app.model.ImageFile
import app.model.ImageRecord
import app.search.QueryBuilder
import com.lesscouts.janu.R
import com.squareup.picasso.q_2
import java.io.File
import game.GameFragment
import utils.Dimens

/**
 * Shared question header and validate button for quiz screens. Subclasses supply submit().
 */
abstract class BaseQuizzFragment : GameFragment(), Submittable {
    /**
     * Fills the intro, the question and the first game image. The image view is hidden when there
     * are no images. The validate button calls submit() only while the sheet is not completed.
     */
    protected fun bindQuestion(
        textViewIntroduction: TextView, textViewQuizzQuestion: TextView,
        buttonValid: Button, imageViewQuizz: ImageView
    ) {
        val sheet = getSheet()
        if (sheet != null) {
            textViewIntroduction.text = sheet.getIntroduction()
            textViewQuizzQuestion.text = sheet.getQuestion()

            val images: List<ImageRecord> = ArrayList(sheet.getGameImages())

            if (!images.isEmpty()) {
                val imageRecord = images[0]
                // The image view's parent must be a LinearLayout, or this cast throws.
                val layoutParams = imageViewQuizz.layoutParams as LinearLayout.LayoutParams
                // Height is two thirds of the screen width. For example, a 1080 px wide screen
                // gives 720 px.
                layoutParams.height = 2 * Dimens.getScreenWidth(getAppActivity()) / 3
                imageViewQuizz.layoutParams = layoutParams

                val image = QueryBuilder.imageQuery(
                    getAppActivity().getDatabase().getRealm(),
                    ImageFile.defaultSize(),
                    getSheetId(),
                    imageRecord.getImageId()
                ).findFirst() as ImageFile?

                // Prefer the locally stored file, fall back to the remote URL
                if (image != null) {
                    q_2.g()
                        .k(File(image.getLocalPath()))
                        .e()
                        .b()
                        .g(imageViewQuizz)
                    imageViewQuizz.setOnClickListener {
                        val maxImage = QueryBuilder.imageQuery(
                            getAppActivity().getDatabase().getRealm(),
                            ImageFile.maxSize(),
                            getSheetId(),
                            imageRecord.getImageId()
                        ).findFirst() as ImageFile?
                    }
                } else {
                    q_2.g()
                        .l(imageRecord.getUrl())
                        .e()
                        .b()
                        .g(imageViewQuizz)
                }
            } else {
                imageViewQuizz.setVisibility(View.GONE)
            }

            // Completion is checked at click time on the sheet captured here.
            buttonValid.setOnClickListener(View.OnClickListener {
                if (sheet.isCompleted()) {
                    return@OnClickListener
                }
                submit()
            })
        }
    }

    /**
     * Green success text, plural when multiple, or red failure text, each with a 5 dp rounded
     * background.
     */
    protected fun updateValidButton(buttonValid: Button, correct: Boolean, multiple: Boolean) {
        if (correct) {
            buttonValid.text = getAppActivity().getString(
                if (multiple) R.string.correct_answers else R.string.correct_answer
            )
            buttonValid.setTextColor(
                ContextCompat.getColor(
                    getAppActivity(), R.color.action_button_green
                )
            )
            ViewStyler.applyRippleBackground(
                buttonValid,
                ContextCompat.getColor(getAppActivity(), R.color.action_button_green),
                true,
                ViewStyler.buildCornerRadii(
                    true, true, Dimens.dpToPx(getAppActivity(), 5f)
                ),
                Dimens.dpToPx(getAppActivity(), 1f)
            )
        } else {
            buttonValid.text = getAppActivity().getString(R.string.bad_answer)
            buttonValid.setTextColor(ContextCompat.getColor(getAppActivity(), R.color.beauty_red))
            ViewStyler.applyRippleBackground(
                buttonValid,
                ContextCompat.getColor(getAppActivity(), R.color.beauty_red),
                true,
                ViewStyler.buildCornerRadii(
                    true, true, Dimens.dpToPx(getAppActivity(), 5f)
                ),
                Dimens.dpToPx(getAppActivity(), 1f)
            )
        }
    }
}
