/*
 * Builds one RadioButton per option inside a RadioGroup and remembers each button's key in a map,
 * so value() can turn the checked button back into its key. The initial check comes from value, or
 * else fallbackValue, compared with the option keys. A required field fails validation until some
 * button is checked.
 */
package forms.fields

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.form.page.FormFragment
import com.lesscouts.janu.R

class RadioGroupField(context: Context, attrs: AttributeSet?, defStyleAttr: Int, title: String?, value: String?,
                      fallbackValue: String?, options: List<Pair<String, String>>, private val required: Boolean, description: String?,
                      formFragment: FormFragment) : LinearLayout(context, attrs, defStyleAttr), FormField {

    private val radioGroup: RadioGroup
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    /**
     * A HashMap has no order; the lookups go through every entry rather than relying on position.
     */
    private val buttonKeys = HashMap<RadioButton, String>()

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        View.inflate(context, R.layout.g_form_radio_button_group, this)

        radioGroup = findViewById(R.id.radioGroup)
        titleView = findViewById(R.id.textViewTitle)
        descriptionView = findViewById(R.id.textViewDescription)
        errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.requiredColor, formFragment.defaultColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        // Stays null when both value and fallbackValue are blank, and then no option is checked.
        var optionKey: String? = null

        if (!value.isNullOrBlank()) {
            optionKey = value
        } else if (!fallbackValue.isNullOrBlank()) {
            optionKey = fallbackValue
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (option in options) {
            // The button is inflated with the group as parent but not attached, so it gets the
            // group's layout params, and then it is added explicitly.
            val radioButton = inflater.inflate(R.layout.g_form_radio_button, radioGroup, false) as RadioButton
            radioButton.text = option.second
            radioGroup.addView(radioButton)

            // A null optionKey never equals a key. With duplicate keys, each match checks its
            // button in turn, so the last match ends up checked.
            if (optionKey.equals(option.first)) {
                radioGroup.check(radioButton.id)
            }

            buttonKeys[radioButton] = option.first
        }

        // Only the last button loses its background drawable; with no options there is no button
        // to change.
        if (radioGroup.childCount > 0) {
            val lastButton = radioGroup.getChildAt(radioGroup.childCount - 1)
            lastButton.setBackgroundDrawable(null)
        }
    }

    fun hasNoSelection(): Boolean {
        // The destructured name takes the entry's key, which is the button.
        for ((radioButton) in buttonKeys) {
            if (radioButton.isChecked) {
                return false
            }
        }

        return true
    }

    override fun isValid(): Boolean {
        if (this.required && this.hasNoSelection()) {
            setError(this.errorView, context.getString(R.string.forms_error_required_field))
            return false
        }

        setError(this.errorView, null)
        return true
    }

    override fun value(): String {
        var output = ""
        // A RadioGroup keeps at most one button checked, so at most one key is picked up; with
        // none checked it returns "".
        for ((radioButton, value) in buttonKeys) {
            if (radioButton.isChecked) {
                output = value
            }
        }

        return output
    }
}
