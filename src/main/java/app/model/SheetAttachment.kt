/*
 * Realm record of an attachment's title, name, URI, count and enabled flag.
 */
package app.model

import io.realm.RealmObject

open class SheetAttachment(
        var title: String = "",
        var name: String = "",
        var uri: String = "",
        var count: Int = 0,
        var enabled: Boolean = false
) : RealmObject()
