package app.model

import io.realm.RealmObject

/** Whether the user has seen a message (Announcement). */
open class MessageState(
    var id: String = "",
    var seen: Boolean = false
) : RealmObject()
