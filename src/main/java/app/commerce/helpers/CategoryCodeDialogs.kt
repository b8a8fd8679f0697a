package app.commerce.helpers

import android.text.InputType
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import d2.SheetNavigator
import io.realm.Realm
import k4.AppDao
import app.model.Category
import w3.Validators
import y1.b_2
import y1.f_2

object CategoryCodeDialogs {

    fun verifyCategoryCode(
        activity: AppActivity,
        categoryId: String,
        code: String
    ) {
        buildCodeDialog(activity)
            .j(
                activity.getString(R.string.code), "",
                { dialog, input ->
                    verifyCode(code, activity, categoryId, dialog, input)
                }).B()
    }

    private fun verifyCode(
        code: String,
        activity: AppActivity,
        categoryId: String,
        dialog: f_2,
        input: CharSequence
    ) {
        // The input is lowercased but not trimmed, so it matches only when code is already
        // lowercase and the user typed no extra spaces.
        val enteredCode = Validators.normalize(input).toLowerCase()
        if (enteredCode == code) {
            // The valid code is saved before the category opens, so the next request for it finds
            // a stored code.
            activity.dao.realm.c1 {
                saveCategoryCode(categoryId, code, it)
            }
            SheetNavigator.openCategoryById(activity, categoryId, true)
        } else {
            f_2.e_2(activity)
                .D(activity.resources.getString(R.string.dialog_wrong_code_title))
                .f(activity.resources.getString(R.string.dialog_wrong_code_content))
                .b(true)
                .y(activity.resources.getString(android.R.string.ok)).B()
        }
    }

    private fun saveCategoryCode(categoryId: String, code: String, realm: Realm) {
        AppDao(realm).categoryDao.setValidCode(categoryId, code)
    }

    fun requestCategoryCode(activity: AppActivity, category: Category) {
        // With no stored code the user goes straight to entry; otherwise they may continue with
        // the stored code or change it.
        if (category.readEnteredCode().isEmpty()) {
            showEnterCodeDialog(activity, category.readIdentifier())
        } else {
            showCategoryCodeChoice(activity, category.readIdentifier())
        }
    }

    private fun showCategoryCodeChoice(activity: AppActivity, categoryId: String) {
        f_2.e_2(activity)
            .D(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .f(activity.resources.getString(R.string.dialog_enter_code_same_code))
            .r(activity.resources.getString(R.string.change))
            .y(activity.resources.getString(R.string.text_continue))
            .b(true)
            .w { dialog, action -> openCategoryIfFound(activity, categoryId, dialog, action) }
            .v { dialog, action -> changeCategoryCode(activity, categoryId, dialog, action) }
            .B()
    }

    private fun openCategoryIfFound(
        activity: AppActivity,
        categoryId: String,
        dialog: f_2,
        action: b_2
    ) {
        // If the category is no longer found, the dialog closes without opening anything.
        val category = activity.dao.categoryDao.findById(categoryId)
        category?.let {
            SheetNavigator.openCategory(activity, it)
        }
    }

    private fun changeCategoryCode(
        activity: AppActivity,
        categoryId: String,
        dialog: f_2,
        action: b_2
    ) {
        val category = activity.dao.categoryDao.findById(categoryId)
        category?.let {
            showEnterCodeDialog(activity, it.readIdentifier())
        }
    }

    private fun showEnterCodeDialog(activity: AppActivity, categoryId: String) {
        buildCodeDialog(activity)
            .j(
                activity.getString(R.string.code), "",
                { dialog, input ->
                    applyEnteredCode(activity, categoryId, dialog, input)
                }).B()
    }

    private fun applyEnteredCode(
        activity: AppActivity,
        categoryId: String,
        dialog: f_2,
        input: CharSequence
    ) {
        // Unlike verifyCode, the input is trimmed first, so blank input becomes empty and falls
        // through to the wrong-code dialog.
        val enteredCode = Validators.normalize(input.trim()).toLowerCase()
        if (enteredCode.isNotEmpty()) {
            // Any non-empty code is stored as entered; it is not checked against anything here.
            activity.dao.realm.c1 {
                saveEnteredCode(categoryId, enteredCode, it)
            }
            val category = activity.dao.categoryDao.findById(categoryId)
            category?.let {
                SheetNavigator.openCategory(activity, it)
                // Returning here means the wrong-code dialog below shows only for blank input or a
                // category that is not found.
                return
            }
        }

        f_2.e_2(activity)
            .D(activity.resources.getString(R.string.dialog_wrong_code_title))
            .f(activity.resources.getString(R.string.dialog_wrong_code_content))
            .b(true)
            .y(activity.resources.getString(android.R.string.ok)).B()
    }

    private fun saveEnteredCode(categoryId: String, codeEntered: String, realm: Realm) {
        AppDao(realm).categoryDao.setEnteredCode(categoryId, codeEntered)
    }

    /**
     * This is the shared base for both entry dialogs. It asks for password-style input so the code
     * is masked.
     */
    private fun buildCodeDialog(activity: AppActivity): f_2.e_2 {
        return f_2.e_2(activity)
            .D(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .f(activity.resources.getString(R.string.dialog_enter_code_content_category))
            .l(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .r(activity.resources.getString(android.R.string.cancel))
            .b(true)
    }
}
