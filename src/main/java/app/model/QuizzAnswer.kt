package app.model

import io.realm.RealmObject

open class QuizzAnswer(
    var text: String? = null,
    var isCorrect: Boolean = false,
    var isChecked: Boolean = false
) : RealmObject()
