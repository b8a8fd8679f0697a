/*
 * Its background is one GradientDrawable kept in a field, so the colour setters change the
 * drawable already installed.
 */
package message

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The small coloured label of a log message ("new" or "updated"): a rounded, bordered text. */
class LogTagView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * A corner radius of 8 dp, converted to pixels by display density.
     */
    private val shape = GradientDrawable().apply { cornerRadius = 8 * resources.displayMetrics.density }
    /**
     * The border is about one dp wide and never under one pixel: at density 0.75 the int
     * conversion gives 0, which is raised to 1.
     */
    private val strokeWidth = resources.displayMetrics.density.toInt().coerceAtLeast(1)

    init {
        background = shape
    }

    fun setTagTextColor(color: Int) = setTextColor(color)

    fun setTagBorderColor(color: Int) = shape.setStroke(strokeWidth, color)

    fun setTagBackgroundColor(color: Int) = shape.setColor(color)

    fun setTagText(text: String) {
        this.text = text
    }

    fun reset() {
        text = ""
    }
}
