/*
 * Shows one photo in a form, lets the user pick, replace or remove it, and reports the photo's
 * file path as the field's value. The constructor loads any non-blank initial path and puts a
 * click handler on the image. With no photo, a tap goes straight to pickPhoto; with one, a dialog
 * offers picking another or removing it. pickPhoto stores componentId in the fragment's
 * pendingImageFieldId and passes it as the picker's request code. setPhotoFile is the public way
 * to hand in a chosen file. photoPath is shared state: setPhotoFile and removal write it, and
 * isValid and value read it.
 */
package forms.fields

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.base.BaseActivity
import app.form.page.FormFragment
import app.form.page.PageFormFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lesscouts.janu.R
import com.squareup.picasso.Picasso
import picker.ImagePicker
import transforms.RoundedCornersTransform
import utils.ActivityUtils
import utils.Dimens
import java.io.File

class ImageField(context: Context, val componentId: Long, attrs: AttributeSet?,
                 defStyleAttr: Int, val fragment: PageFormFragment, val activity: AppCompatActivity, title: String?, photoPath: String?,
                 private val required: Boolean, description: String?, val formFragment: FormFragment) :
    LinearLayout(context, attrs, defStyleAttr), FormField {

    val imageViewPhoto: ImageView
    val textViewTitle: TextView
    private val descriptionView: TextView
    /**
     * Stays null until a non-blank path is loaded or a file is set, and becomes "" after removal;
     * isValid treats null and "" alike as no photo.
     */
    private var photoPath: String? = null

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL

        View.inflate(context, R.layout.g_form_image, this)

        imageViewPhoto = findViewById(R.id.imageViewPhoto)
        textViewTitle = findViewById(R.id.textViewTitle)
        descriptionView = findViewById(R.id.textViewDescription)

        setTitle(textViewTitle, title, required, formFragment.requiredColor, formFragment.defaultColor)
        setDescription(descriptionView, description)

        // A null or blank initial path leaves photoPath null and the image empty.
        if (!photoPath.isNullOrBlank()) {
            this.photoPath = photoPath
            this.setImageFromLocal(photoPath)
        }

        imageViewPhoto.setOnClickListener { onPhotoClick(this, it) }
    }

    private fun onPhotoClick(imageField: ImageField, view: View) {
        // TextUtils.isEmpty also catches the "" left by a removal, so after removing, a tap opens
        // the picker directly.
        if (!TextUtils.isEmpty(imageField.photoPath)) {
            // Positive picks a replacement and negative removes; the neutral cancel only
            // dismisses, leaving the photo as it is.
            MaterialDialog.Builder(imageField.activity)
                .title(R.string.forms_images_title)
                .positiveText(R.string.forms_images_pick_image)
                .negativeText(R.string.forms_images_remove_image)
                .neutralText(android.R.string.cancel)
                .onPositive { dialog, action -> onPickAnotherPhoto(imageField, dialog, action) }
                .onNegative { dialog, action -> onRemoveConfirmed(imageField, dialog, action) }
                .show()
        } else {
            imageField.pickPhoto()
        }
    }

    private fun onPickAnotherPhoto(imageField: ImageField, dialog: MaterialDialog, action: DialogAction) {
        imageField.pickPhoto()
    }

    private fun onRemoveConfirmed(imageField: ImageField, dialog: MaterialDialog, action: DialogAction) {

        // Removal deletes the file on disk, not just the preview, so it cannot be undone from this
        // field.
        if (!imageField.photoPath.isNullOrBlank()) {
            val existingFile = File(imageField.photoPath) as File?
            if (existingFile != null && existingFile.exists()) {
                existingFile.delete()
            }
        }

        // A transparent resource clears the shown image; the view's background is left unchanged.
        imageField.imageViewPhoto.setImageResource(android.R.color.transparent)
        imageField.photoPath = ""
    }

    private fun pickPhoto() {
        // Without a camera feature the user only gets a long toast, and pendingImageFieldId is not
        // touched.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Recorded before both branches, so it is set even when only a permission request goes
            // out.
            fragment.pendingImageFieldId = componentId

            if (Dimens.hasStoragePermission(context)) {
                // componentId is narrowed with toInt(), so ids beyond the Int range wrap into a
                // different request code.
                ImagePicker.pickImage(fragment, fragment.getString(R.string.choose), componentId.toInt())
            } else {
                ActivityUtils.requestStoragePermission(fragment, BaseActivity.REQUEST_WRITE_PERMISSION)
            }
        } else {
            Toast.makeText(context, "Cette fonctionnalité n'est pas disponible. Votre device ne comprend pas de caméra", Toast.LENGTH_LONG).show()
        }
    }

    private fun setImageFromLocal(filePath: String) {
        // The default background stays only when the file is missing; once Picasso is given the
        // file, the background is cleared so the rounded image shows.
        this.imageViewPhoto.background = formFragment.defaultBackground
        val imageFile = File(filePath)

        if (imageFile.exists()) {
            // fit() scales to the view's measured size, and centerCrop fills it. The corner radius
            // is 8 dp converted to pixels for this activity.
            Picasso.get().load(imageFile).centerCrop().fit().transform(RoundedCornersTransform(Dimens.dpToPx(activity, 8.0f))).into(this.imageViewPhoto)
            this.imageViewPhoto.background = null
        }
    }

    /**
     * Any earlier photo file is deleted from disk before the new path is stored and shown.
     */
    fun setPhotoFile(file: File) {

        if (!photoPath.isNullOrBlank()) {
            val existingFile = File(photoPath) as File?
            if (existingFile != null && existingFile.exists()) {
                existingFile.delete()
            }
        }

        photoPath = file.path

        this.setImageFromLocal(file.path)
    }

    /**
     * A passing check re-applies the default background, which also clears an earlier error
     * background.
     */
    override fun isValid(): Boolean {
        if (this.required && TextUtils.isEmpty(this.photoPath)) {
            this.imageViewPhoto.background = formFragment.errorBackground
            return false
        }

        this.imageViewPhoto.background = formFragment.defaultBackground
        return true
    }

    /**
     * Returns "" both before any photo and after removal.
     */
    override fun value(): String {
        return this.photoPath ?: ""
    }
}
