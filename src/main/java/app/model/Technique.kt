package app.model

import io.realm.RealmObject

/** A technical-sheet document of a sheet. */
open class Technique(
    var title: String = "",
    var url: String = ""
) : RealmObject()
