package app.model

import io.realm.RealmObject

/** An embedded machine translation of a title or body; errorText holds a failed attempt. */
open class Translation(
    var sourceLanguage: String = "",
    var targetLanguage: String = "",
    var text: String? = null,
    var errorText: String? = null
) : RealmObject()
