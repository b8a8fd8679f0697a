/*
 * Realm record pairing a group's id with its name.
 */
package app.model

import io.realm.RealmObject

open class Group(
    var id: String = "",
    var name: String = ""
) : RealmObject()
