package app.model

import io.realm.RealmObject

/** A game picture: the image a quiz or puzzle shows. */
open class ImageRecord(
    var imageId: String = "",
    var url: String = ""
) : RealmObject()
