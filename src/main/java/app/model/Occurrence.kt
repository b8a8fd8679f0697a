package app.model

import io.realm.RealmObject
import java.util.Date

/** The Realm "SheetOccurrence": one date of a scheduled sheet. */
open class Occurrence(
    var id: String = "",
    var dateStart: Date = Date(),
    var dateEnd: Date = Date(),
    var timeStart: String? = null,
    var timeEnd: String? = null,
    var cutoffTime: String? = null,
    var favoriteKey: String? = null
) : RealmObject()
