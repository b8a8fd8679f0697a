/*
 * Holds one string value as a Realm object.
 */
package app.model

import io.realm.RealmObject

open class TextValue(
    var value: String = ""
) : RealmObject()
