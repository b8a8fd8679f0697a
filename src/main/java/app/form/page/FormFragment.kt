/*
 * Builds a vertical form from the sheet's GFormComponent list. Each supported component becomes
 * one field view. Image fields following a fieldset are placed inside its grid. Every field is
 * kept with its component, so submit can validate them and post their values under each
 * component's machineName. A photo picked elsewhere comes back through onActivityResult to the
 * image field whose id is pending.
 */
package app.form.page

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.model.GFormComponent
import app.remote.api.App360Client
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import forms.fields.FormField
import forms.fields.ImageField
import forms.fields.ImageGridFieldset
import forms.fields.ListField
import forms.fields.RadioGroupField
import forms.fields.SwitchField
import picker.ImagePicker
import java.io.File

/**
 * A page of fields. pendingImageFieldId is the image field waiting for a picked photo.
 */
open class PageFormFragment : Fragment() {
    /**
     * Read and cleared in onActivityResult to route a picked photo.
     */
    var pendingImageFieldId: Long? = null
}

/**
 * The form of a form sheet: one field per component, checked, then sent to the backend.
 */
class FormFragment : PageFormFragment() {
    val requiredColor = Color.rgb(0xC6, 0x28, 0x28)
    val defaultColor = Color.rgb(0x21, 0x21, 0x21)
    val defaultBackground: Drawable = ColorDrawable(Color.rgb(0xE0, 0xE0, 0xE0))
    val errorBackground: Drawable = ColorDrawable(Color.rgb(0xFF, 0xCD, 0xD2))

    /**
     * Kept in component order; submit walks it to validate and to build the request.
     */
    private val fields = ArrayList<Pair<GFormComponent, FormField>>()
    /**
     * Keyed by component id, matching pendingImageFieldId.
     */
    private val imageFields = HashMap<Long, ImageField>()
    lateinit var sheetId: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as AppActivity
        // A missing argument gives an empty id; if no sheet is found, the form holds only the send
        // button.
        sheetId = requireArguments().getString(sheetIdKey).orEmpty()
        val sheet = activity.dao.sheetDao().findById(sheetId)
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        // The latest fieldset seen: image fields go into its grid until a non-image field appears.
        // Example: fieldset, image, image, switch, image puts the first two images in the grid and
        // the last one in the column.
        var fieldset: ImageGridFieldset? = null
        for (component in sheet?.formComponents.orEmpty()) {
            val options = component.options.map { it.key to it.label }
            val field: View = when (component.type) {
                "list" -> ListField(activity, null, 0, activity, component.title, null, component.defaultValue, options, component.required, component.description, this)
                "radio" -> RadioGroupField(activity, null, 0, component.title, null, component.defaultValue, options, component.required, component.description, this)
                "switch" -> SwitchField(activity, null, 0, component.title, null, component.defaultValue, "1", component.required, component.description, this)
                "fieldset" -> ImageGridFieldset(activity, null, 0, component.required, component.title, component.description, component.columnCount, this)
                "image" -> ImageField(activity, component.id, null, 0, this, activity, component.title, null, component.required, component.description, this)
                else -> continue
            }
            if (field is ImageField) imageFields[component.id] = field
            if (field is ImageField && fieldset != null) {
                fieldset.addImageField(field)
            } else {
                column.addView(field)
            }
            // A non-image field replaces the current fieldset, or clears it when it is not a
            // fieldset.
            if (field !is ImageField) fieldset = field as? ImageGridFieldset
            // Every view built above is a FormField; the cast throws otherwise.
            fields.add(component to (field as FormField))
        }
        val send = Button(activity)
        send.setText(R.string.forms_send)
        send.setOnClickListener { submit() }
        column.addView(send)
        return ScrollView(activity).apply { addView(column) }
    }

    fun submit() {
        // count calls isValid on every field instead of stopping at the first failure; any invalid
        // field stops the send.
        if (fields.count { !it.second.isValid() } > 0) return
        // sheet_id always leads the posted values.
        val values = arrayListOf("sheet_id" to sheetId)
        val files = ArrayList<DataPart>()
        for ((component, field) in fields) {
            if (field is ImageField) {
                // An image with no chosen file is left out; fieldsets contribute nothing
                // themselves.
                if (field.value().isNotEmpty()) files.add(FileDataPart(File(field.value()), name = component.machineName))
            } else if (field !is ImageGridFieldset) {
                values.add(component.machineName to field.value())
            }
        }
        App360Client.uploadForm(values, files).responseString { _, _, result ->
            val context = context ?: return@responseString
            // Success needs no error and a body containing the quoted word "ok". For example,
            // {"status":"ok"} counts as sent, but an empty body does not.
            val sent = result.component2() == null && result.component1().orEmpty().contains("\"ok\"")
            Toast.makeText(context, if (sent) R.string.forms_sent else R.string.forms_send_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no pending field, the result is ignored and the pending id is left as it was.
        val field = imageFields[pendingImageFieldId] ?: return
        if (resultCode == android.app.Activity.RESULT_OK) {
            ImagePicker.getImageFromResult(requireContext(), data)?.let { field.setPhotoFile(it) }
        }
        // Cleared even when the pick was cancelled, so a later result cannot land in this field.
        pendingImageFieldId = null
    }

    companion object {
        const val sheetIdKey = "sheetId"

        fun newInstance(sheetId: String) = FormFragment().apply { arguments = Bundle().apply { putString(sheetIdKey, sheetId) } }
    }
}
