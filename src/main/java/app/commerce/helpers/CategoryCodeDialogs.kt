/*
 * Password-style dialogs unlock a category either by matching an expected code or by storing
 * whatever code the user enters. verifyCategoryCode checks the input against the expected code,
 * saves it as valid in a Realm transaction and then opens the category. requestCategoryCode asks
 * for a code when none is stored; otherwise it offers to continue with the stored code or change
 * it. Both input flows start from buildCodeDialog, normalize and lowercase the input, and show the
 * same wrong-code dialog on failure.
 */
package app.commerce.helpers

import android.text.InputType
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.navigation.SheetNavigator
import io.realm.Realm
import app.dao.AppDao
import app.model.Category
import app.common.Validators
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object CategoryCodeDialogs {

    /**
     * The category opens only when the normalized, lowercased input equals code exactly, so the
     * comparison is case-sensitive on the code side.
     */
    fun verifyCategoryCode(
        activity: AppActivity,
        categoryId: String,
        code: String
    ) {
        buildCodeDialog(activity)
            .input(
                activity.getString(R.string.code), "",
                { dialog, input ->
                    verifyCode(code, activity, categoryId, dialog, input)
                }).show()
    }

    private fun verifyCode(
        code: String,
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        input: CharSequence
    ) {
        val enteredCode = Validators.normalize(input).toLowerCase()
        if (enteredCode == code) {
            // executeTransaction runs synchronously, so the valid code is saved before the
            // category is opened on the next line.
            activity.dao.realm.executeTransaction {
                saveCategoryCode(categoryId, code, it)
            }
            SheetNavigator.openCategoryById(activity, categoryId, true)
        } else {
            MaterialDialog.Builder(activity)
                .title(activity.resources.getString(R.string.dialog_wrong_code_title))
                .content(activity.resources.getString(R.string.dialog_wrong_code_content))
                .cancelable(true)
                .positiveText(activity.resources.getString(android.R.string.ok)).show()
        }
    }

    private fun saveCategoryCode(categoryId: String, code: String, realm: Realm) {
        AppDao(realm).categoryDao().setValidCode(categoryId, code)
    }

    /**
     * An empty enteredCode means no code has been stored yet, so the user goes straight to entry;
     * otherwise they choose between reusing the stored code and replacing it.
     */
    fun requestCategoryCode(activity: AppActivity, category: Category) {
        if (category.enteredCode.isEmpty()) {
            showEnterCodeDialog(activity, category.id)
        } else {
            showCategoryCodeChoice(activity, category.id)
        }
    }

    private fun showCategoryCodeChoice(activity: AppActivity, categoryId: String) {
        MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .content(activity.resources.getString(R.string.dialog_enter_code_same_code))
            .negativeText(activity.resources.getString(R.string.change))
            .positiveText(activity.resources.getString(R.string.text_continue))
            .cancelable(true)
            .onPositive { dialog, action -> openCategoryIfFound(activity, categoryId, dialog, action) }
            .onNegative { dialog, action -> changeCategoryCode(activity, categoryId, dialog, action) }
            .show()
    }

    /**
     * Continue reuses the stored code without asking again; the category is read again by id, and
     * nothing happens if it no longer exists.
     */
    private fun openCategoryIfFound(
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        action: DialogAction
    ) {
        val category = activity.dao.categoryDao().findById(categoryId)
        category?.let {
            SheetNavigator.openCategory(activity, it)
        }
    }

    /**
     * The entry dialog appears only if the category can still be found by id.
     */
    private fun changeCategoryCode(
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        action: DialogAction
    ) {
        val category = activity.dao.categoryDao().findById(categoryId)
        category?.let {
            showEnterCodeDialog(activity, it.id)
        }
    }

    private fun showEnterCodeDialog(activity: AppActivity, categoryId: String) {
        buildCodeDialog(activity)
            .input(
                activity.getString(R.string.code), "",
                { dialog, input ->
                    applyEnteredCode(activity, categoryId, dialog, input)
                }).show()
    }

    /**
     * Any non-empty code is accepted, stored as the category's entered code and followed by
     * opening the category; empty input, or a category missing after the save, falls through to
     * the wrong-code dialog.
     */
    private fun applyEnteredCode(
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        input: CharSequence
    ) {
        // The input is trimmed before it is normalized and lowercased, so for example " AbC " is
        // passed to normalize as "AbC".
        val enteredCode = Validators.normalize(input.trim()).toLowerCase()
        if (enteredCode.isNotEmpty()) {
            activity.dao.realm.executeTransaction {
                saveEnteredCode(categoryId, enteredCode, it)
            }
            val category = activity.dao.categoryDao().findById(categoryId)
            category?.let {
                SheetNavigator.openCategory(activity, it)
                // This is a non-local return out of applyEnteredCode from the inline let, and it
                // skips the wrong-code dialog below.
                return
            }
        }

        MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_wrong_code_title))
            .content(activity.resources.getString(R.string.dialog_wrong_code_content))
            .cancelable(true)
            .positiveText(activity.resources.getString(android.R.string.ok)).show()
    }

    private fun saveEnteredCode(categoryId: String, codeEntered: String, realm: Realm) {
        AppDao(realm).categoryDao().setEnteredCode(categoryId, codeEntered)
    }

    /**
     * Shared base for both entry dialogs, with masked input and a cancel button; callers attach
     * the input callback and call show.
     */
    private fun buildCodeDialog(activity: AppActivity): MaterialDialog.Builder {
        return MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .content(activity.resources.getString(R.string.dialog_enter_code_content_category))
            .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .negativeText(activity.resources.getString(android.R.string.cancel))
            .cancelable(true)
    }
}
