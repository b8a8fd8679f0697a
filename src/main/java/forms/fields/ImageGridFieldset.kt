/*
 * Arranges ImageField children in horizontal rows of columnCount and sizes each photo as a square
 * worked out from the screen width. The constructor inflates the layout and sets the title and
 * description. Each addImageField call fills the last row until it holds columnCount views, then
 * starts a new row. The fieldset only lays things out: isValid is always true and value is always
 * "".
 */
package forms.fields

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.form.page.FormFragment
import com.lesscouts.janu.R
import utils.Dimens

/**
 * columnCount must be above zero, because it is a divisor when the image size is worked out.
 */
class ImageGridFieldset(context: Context, attrs: AttributeSet?, defStyleAttr: Int, required: Boolean, title: String?, description: String?, val columnCount: Int, formFragment: FormFragment) : LinearLayout(context, attrs, defStyleAttr),
    FormField {
    val textViewTitle: TextView
    val textViewDescription: TextView

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        View.inflate(context, R.layout.g_form_fieldset, this)

        textViewTitle = findViewById(R.id.textViewTitle)
        textViewDescription = findViewById(R.id.textViewDescription)

        setTitle(textViewTitle, title, required, formFragment.requiredColor, formFragment.defaultColor)
        setDescription(textViewDescription, description)
    }

    fun addImageField(imageField: ImageField) {
        // getChildAt gives null when there are no children, which fails the LinearLayout check and
        // starts a new row.
        val lastChildView = getChildAt(childCount - 1)

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val screenSize = Point()
        display.getSize(screenSize)
        // The full screen width, less 44 dp, is the budget for a row. For example, with 44 dp =
        // 116 px, 4 dp = 11 px, a 1080 px screen and 3 columns: 1080 - 116 = 964, 964 - 11*2*3 =
        // 898, and each image is 898 / 3 = 299 px.
        val availableWidth = screenSize.x - Dimens.dpToPx(context, 44.0f).toInt()

        // Width left for the images once the padding around each column is removed
        val imagesWidth = availableWidth - Dimens.dpToPx(context, 4.0f).toInt() * 2 * columnCount

        // Any LinearLayout that is the last child and holds fewer than columnCount views counts as
        // an open row.
        if (lastChildView is LinearLayout && lastChildView.childCount < columnCount) {
            lastChildView.addView(imageField)
        } else {
            val rowLayout = LinearLayout(context)
            rowLayout.orientation = HORIZONTAL
            rowLayout.gravity = Gravity.CENTER_HORIZONTAL

            addView(rowLayout)

            val params = rowLayout.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            rowLayout.layoutParams = params

            rowLayout.addView(imageField)
        }

        // Integer division drops the remainder, so a row can fall a few pixels short of
        // imagesWidth.
        val imageSize = imagesWidth / columnCount

        // Each image's own title is hidden, and the fieldset's description is hidden again on
        // every add.
        imageField.textViewTitle.visibility = View.GONE
        textViewDescription.visibility = View.GONE

        // Weight 1 gives every field in a row an equal share, while the photo itself gets a fixed
        // square size.
        imageField.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        val imageViewPhoto = imageField.imageViewPhoto
        val photoParams = imageViewPhoto.layoutParams
        photoParams.width = imageSize
        photoParams.height = imageSize
        imageViewPhoto.layoutParams = photoParams
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun value(): String {
        return ""
    }
}
