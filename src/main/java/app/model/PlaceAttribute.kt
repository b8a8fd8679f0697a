package app.model

import io.realm.RealmObject

/** A named numeric attribute of a sheet, which a category can sort its sheets by. */
open class PlaceAttribute(
    var key: String = "",
    var value: Int = 0
) : RealmObject()
