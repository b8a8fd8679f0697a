/*
 * Stores a titled group of Tag objects in Realm. Count is its own field and does not follow
 * tags.size.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

open class TagGroup(
        var identifier: Long = 0,
        var title:String="",
        var count: Int = 0,
        var tags: RealmList<Tag> = RealmList()):RealmObject()
