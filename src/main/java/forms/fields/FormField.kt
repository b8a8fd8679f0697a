package forms.fields

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

/**
 * A field of a form page: it checks itself and gives the value that is sent.
 */
interface FormField {
    fun isValid(): Boolean

    fun value(): String

    /**
     * A required field's title ends with a star in requiredColor.
     */
    fun setTitle(textView: TextView, title: String?, required: Boolean, requiredColor: Int, defaultColor: Int) {
        val text = SpannableStringBuilder(title.orEmpty())
        text.setSpan(ForegroundColorSpan(defaultColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (required) {
            text.append(" *")
            text.setSpan(ForegroundColorSpan(requiredColor), text.length - 1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
    }

    fun setDescription(textView: TextView, description: String?) {
        textView.text = description
        textView.visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setError(textView: TextView, error: String?) {
        textView.text = error
        textView.visibility = if (error == null) View.GONE else View.VISIBLE
    }
}
