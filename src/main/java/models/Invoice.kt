package models

import app.model.Group
import io.realm.RealmList
import io.realm.RealmObject

/** The logged-in user's record. */
open class Invoice(
    var id: Long = 0,
    var email: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var identifier: String = "",
    var isLoggedIn: Boolean = false,
    var tags: RealmList<Group> = RealmList()
) : RealmObject()
