/*
 * A Realm-stored on/off setting named by a string id, disabled by default.
 */
package app.model

import io.realm.RealmObject

open class UserSetting(
    var id: String = "",
    var enabled: Boolean = false
) : RealmObject()
