package app.model

import io.realm.RealmObject

/** An ad shown on sheets: a pop-up image, a banner, or both. */
open class Ad(
    var id: Long = 0,
    var sheetId: String = "",
    var active: Boolean = false,
    var type: String = "",
    var imageKey: String? = null,
    var imageUrl: String? = null,
    var bannerImageKey: String? = null,
    var bannerImageUrl: String? = null,
    var isBannerEnabled: Boolean = false
) : RealmObject() {
    companion object {
        val TYPE_BANNER = "banner"
        val TYPE_INLINE_BANNER = "inline_banner"
    }
}
