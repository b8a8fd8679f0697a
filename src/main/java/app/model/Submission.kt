/*
 * A Realm-stored submission with amount, flag, a date defaulting to construction time, and its
 * mood entries.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class Submission(
    var id: Long = 0,
    var amount: Long = 0,
    var flag: Boolean = false,
    var date: Date = Date(),
    var responses: RealmList<MoodEntry> = RealmList()
) : RealmObject()
