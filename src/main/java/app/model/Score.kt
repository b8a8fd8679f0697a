/*
 * A Realm-stored counter paired with a value and label string.
 */
package app.model

import io.realm.RealmObject

open class Score : RealmObject() {
    var count: Long = 0
    var value: String = ""
    var label: String = ""
}
