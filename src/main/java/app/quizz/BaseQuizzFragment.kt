/*
 * Shared base for quiz screens. It fills in the current sheet's introduction, question and first
 * image, and it styles the validate button once an answer has been checked. Subclasses call
 * bindQuestion after their views exist, which wires the button to their own submit(). They later
 * call updateValidButton with the outcome, turning the button into a green or red result label.
 */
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
import com.squareup.picasso.Picasso
import java.io.File
import app.game.GameFragment
import utils.Dimens

abstract class BaseQuizzFragment : GameFragment(), Submittable {
    /**
     * Does nothing when currentSheet is null, so the views keep their layout defaults and the
     * button gets no click listener.
     */
    protected fun bindQuestion(
        textViewIntroduction: TextView, textViewQuizzQuestion: TextView,
        buttonValid: Button, imageViewQuizz: ImageView
    ) {
        val sheet = currentSheet
        if (sheet != null) {
            textViewIntroduction.text = sheet.introduction
            textViewQuizzQuestion.text = sheet.question

            // Only the first of the sheet's game images is shown; any others are ignored.
            val images: List<ImageRecord> = ArrayList(sheet.gameImages)

            if (!images.isEmpty()) {
                val imageRecord = images[0]
                // The cast requires the image view's layout params to be LinearLayout ones, so its
                // parent must be a LinearLayout or this throws ClassCastException.
                val layoutParams = imageViewQuizz.layoutParams as LinearLayout.LayoutParams
                // Height is two thirds of the screen width, e.g. a 1080 px wide screen gives a 720
                // px tall image; the width is left to the layout.
                layoutParams.height = 2 * Dimens.getScreenWidth(getAppActivity()) / 3
                imageViewQuizz.layoutParams = layoutParams

                // Looks up a large sheet image stored for this sheet id and image id; null means
                // no local copy exists.
                val image = QueryBuilder.queryImageFile(
                    getAppActivity().dao.realm,
                    ImageFile.TYPE_SHEET_LARGE,
                    sheetId,
                    imageRecord.imageId
                ).findFirst()

                // Prefer the locally stored file, fall back to the remote URL
                if (image != null) {
                    Picasso.get()
                        .load(File(image.path))
                        .fit()
                        .centerInside()
                        .into(imageViewQuizz)
                    imageViewQuizz.setOnClickListener {
                        val maxImage = QueryBuilder.queryImageFile(
                            getAppActivity().dao.realm,
                            ImageFile.TYPE_SHEET_LARGE,
                            sheetId,
                            imageRecord.imageId
                        ).findFirst()
                    }
                } else {
                    Picasso.get()
                        .load(imageRecord.url)
                        .fit()
                        .centerInside()
                        .into(imageViewQuizz)
                }
            } else {
                // With no images the view is removed from the layout entirely, so it takes no
                // space.
                imageViewQuizz.setVisibility(View.GONE)
            }

            buttonValid.setOnClickListener(View.OnClickListener {
                // The completed flag is read from the sheet captured at bind time on every tap;
                // once it is set, taps no longer reach submit().
                if (sheet.isCompleted) {
                    return@OnClickListener
                }
                submit()
            })
        }
    }

    /**
     * Turns the validate button into a result label. When correct it is green with the plural or
     * singular correct text, chosen by multiple; otherwise it is red with the wrong-answer text.
     * Both branches use the same corner radii and last argument and differ only in text and color.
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
                Dimens.dpToPx(getAppActivity(), 1f).toInt()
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
                Dimens.dpToPx(getAppActivity(), 1f).toInt()
            )
        }
    }
}
