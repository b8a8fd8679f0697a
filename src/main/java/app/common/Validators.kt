/*
 * Checks user input. An email must be non-empty and match Android's email pattern, and a password
 * needs six characters or more. normalize splits letters with NFD and drops the combining marks,
 * so "é" becomes "e".
 */
package app.common

import android.util.Patterns
import java.text.Normalizer

object Validators {

    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isValidPassword(password: CharSequence?): Boolean = password != null && password.length >= 6

    fun normalize(input: CharSequence): String =
        Normalizer.normalize(input, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
}
