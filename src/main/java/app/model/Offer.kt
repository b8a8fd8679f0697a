/*
 * A Realm-stored offer with an enabled flag, a sort position, texts and a type string, plus two
 * type constants.
 */
package app.model

import io.realm.RealmObject

open class Offer(
    var id: Long = 0,
    var enabled: Boolean = false,
    var sortOrder: Int = 0,
    var title: String = "",
    var type: String = "",
    var body: String = ""
) : RealmObject() {
    companion object {
        val TYPE_CHOOSE = "choose"
        val TYPE_FREE = "free"
    }
}
