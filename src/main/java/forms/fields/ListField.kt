/*
 * A single-choice field: the chosen label is shown in an EditText, and tapping the field or its
 * row opens a dialog with all labels. The options are split into parallel keys and labels lists,
 * and selectedIndex points into both, so the dialog shows labels while value() returns keys. The
 * initial choice comes from value, or else fallbackValue, matched against the keys; a key with no
 * match leaves nothing selected.
 */
package forms.fields

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.form.page.FormFragment
import utils.ActivityUtils

class ListField(context: Context, attrs: AttributeSet?, defStyleAttr: Int, val activity: AppActivity, title: String?,
                value: String?, fallbackValue: String?, val options: List<Pair<String, String>>, private val required: Boolean,
                description: String?, formFragment: FormFragment) : LinearLayout(context, attrs, defStyleAttr), FormField {

    private val descriptionView: TextView
    private val titleView: TextView
    private val valueField: EditText
    private val errorView: TextView

    /**
     * Null means nothing is chosen; otherwise it is a valid index into both keys and labels.
     */
    var selectedIndex: Int? = null
    /**
     * Filled in the same order as labels, so one index names a key and its label.
     */
    private val keys = ArrayList<String>()

    private val labels = ArrayList<String>()

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        View.inflate(context, R.layout.g_form_list, this)

        descriptionView = findViewById(R.id.textViewDescription)
        titleView = findViewById(R.id.textViewTitle)
        valueField = findViewById(R.id.editTextValue)
        errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.requiredColor, formFragment.defaultColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        for (option in options) {
            keys.add(option.first)
            labels.add(option.second)
        }

        var optionKey: String? = null

        // A blank value falls through to fallbackValue. For example, value "" and fallbackValue
        // "b" with options [(a,A),(b,B)] give selectedIndex 1 and the text "B".
        if (!value.isNullOrBlank()) {
            optionKey = value
        } else if (!fallbackValue.isNullOrBlank()) {
            optionKey = fallbackValue
        }

        if (optionKey != null) {
            // The loop stops at the first match, so with duplicate keys the earliest one is
            // selected.
            for (i in keys.indices) {
                if (keys[i] == optionKey) {
                    selectedIndex = i
                    break
                }
            }
        }

        // The hint shows whenever the text is empty, which happens when nothing is selected or
        // after clearing.
        valueField.hint = activity.getString(R.string.forms_select_option)

        if (selectedIndex != null) {
            valueField.setText(labels.get(selectedIndex!!))
        }

        // Both the text box and the whole row open the same dialog.
        valueField.setOnClickListener{ onValueClick(this, it)}
        setOnClickListener{ onRootClick(this, it)}
    }

    private fun onValueClick(listField: ListField, view: View) {
        listField.showOptionsDialog()
    }

    private fun onRootClick(listField: ListField, view: View) {
        listField.showOptionsDialog()
    }

    private fun showOptionsDialog() {
        // The keyboard is hidden first, because the EditText can hold focus.
        ActivityUtils.hideKeyboard(activity)

        // A preselected index of -1 means no item is checked. The negative "none" button clears
        // the choice.
        MaterialDialog.Builder(context)
            .title(context.getString(R.string.forms_select_option))
            .items(labels)
            .negativeText(context.getString(R.string.none))
            .itemsCallbackSingleChoice(selectedIndex ?: -1) { dialog, view, which, text -> onOptionSelected(this, dialog, view, which, text) }
            .onNegative { dialog, action -> onOptionCleared(this, dialog, action) }
            .show()
    }

    /**
     * which is an index into labels, so it also fits keys. Returning true accepts the choice.
     */
    private fun onOptionSelected(listField: ListField, dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?): Boolean {
        listField.selectedIndex = which
        listField.valueField.setText(text)
        return true
    }

    /**
     * Clearing resets both the index and the text, so value() returns "" and a required field
     * fails.
     */
    private fun onOptionCleared(listField: ListField, dialog: MaterialDialog, action: DialogAction) {
        listField.selectedIndex = null
        listField.valueField.setText("")
    }

    /**
     * Shows an error only for a required field with no selection; otherwise it clears any earlier
     * error.
     */
    override fun isValid(): Boolean {
        if (this.required && this.selectedIndex == null) {
            setError(this.errorView, getContext().getString(R.string.forms_error_required_field))
            return false
        }

        setError(this.errorView, null)
        return true
    }

    override fun value(): String {
        return if (this.selectedIndex != null) {
            keys[selectedIndex!!]
        } else {
            ""
        }
    }

}
