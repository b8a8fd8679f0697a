/*
 * Stores a tag in Realm with an identifier, a numeric creation time, a usage count and a sort
 * order. TitleSearch is a separate field, so changing title does not change it.
 */
package app.model

import io.realm.RealmObject

open class Tag(
        var identifier: Long=0,
        var createdAt: Long=0,
        var title:String="",
        var titleSearch:String="",
        var usageCount: Int = 0,
        var sortOrder: Int = 0):RealmObject()
