/*
 * A switch that reports its key when on and "" when off. Its initial state is on only when value,
 * or else fallbackValue, equals key. A tap anywhere on the row toggles the switch, and a required
 * field fails until it is on.
 */
package forms.fields

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.form.page.FormFragment
import com.lesscouts.janu.R

class SwitchField(context: Context, attrs: AttributeSet?, defStyleAttr: Int, title: String?, value: String?,
                  fallbackValue: String?, val key: String, private val required: Boolean, description: String?, formFragment: FormFragment)
    : LinearLayout(context, attrs, defStyleAttr), FormField {

    private val switchView: Switch
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        View.inflate(context, R.layout.g_form_switch, this)

        switchView = findViewById(R.id.viewSwitch)
        titleView = findViewById(R.id.textViewTitle)
        descriptionView = findViewById(R.id.textViewDescription)
        errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.requiredColor, formFragment.defaultColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        // A non-blank value wins even when it does not match. With key "yes", value "no" and
        // fallbackValue "yes", the switch starts off. With value "" and fallbackValue "yes", it
        // starts on.
        var isSwitchChecked = false
        if (!value.isNullOrBlank()) {
            isSwitchChecked = value == key
        } else if (!fallbackValue.isNullOrBlank()) {
            isSwitchChecked = fallbackValue == key
        }

        // This listener is on the row; taps on the switch itself are handled by the switch.
        setOnClickListener { onRowClick(this, it) }

        switchView.setChecked(isSwitchChecked)
    }

    private fun onRowClick(switchField: SwitchField, view: View) {
        val switch = switchField.switchView
        switch.setChecked(!switch.isChecked)
    }

    /**
     * Required here means the switch must be on; off counts as missing.
     */
    override fun isValid(): Boolean {
        if (required && !switchView.isChecked) {
            setError(errorView, context.getString(R.string.forms_error_required_field))
            return false
        }
        setError(errorView, null)
        return true
    }

    /**
     * Off gives "", the same as an unfilled text field.
     */
    override fun value(): String {
        if (switchView.isChecked) {
            return key
        } else {
            return ""
        }
    }
}
