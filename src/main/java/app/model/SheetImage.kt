/*
 * Stores one photo of a sheet: its key, large and small image URLs, an optional caption and
 * whether it is the main photo.
 */
package app.model

import io.realm.RealmObject

open class SheetImage(
    var sheetId: String = "",
    var imageKey: String = "",
    var largeImageUrl: String = "",
    var smallImageUrl: String = "",
    var caption: String? = null,
    var isMain: Boolean = false
) : RealmObject()
