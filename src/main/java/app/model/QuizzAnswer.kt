/*
 * Holds one quiz answer's text, correctness and checked state.
 */
package app.model

import io.realm.RealmObject

open class QuizzAnswer(
    var text: String = "",
    var isCorrect: Boolean = false,
    var isChecked: Boolean = false
) : RealmObject()
