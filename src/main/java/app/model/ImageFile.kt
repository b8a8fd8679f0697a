package app.model

import io.realm.RealmObject

/**
 * A downloaded (or pending) image of an owner: type tells the owner's kind and size, ownerId and
 * imageKey the picture, path where it is stored once downloaded.
 */
open class ImageFile(
    var type: Int = 0,
    var ownerId: String = "",
    var imageKey: String = "",
    var url: String = "",
    var path: String = "",
    var downloaded: Boolean = false
) : RealmObject() {
    companion object {
        const val TYPE_DEFAULT_IMAGE = 0
        const val TYPE_SHEET_LARGE = 1
        const val TYPE_SHEET_SMALL = 2
        const val TYPE_CATEGORY = 3
        const val TYPE_AD_BANNER = 4
        const val TYPE_AD_IMAGE = 5
        const val TYPE_ATTACHMENT = 6
    }
}
