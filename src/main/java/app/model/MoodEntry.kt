/*
 * Stores one mood reading in Realm as a numeric timestamp, a duration in milliseconds, a Date and
 * a string value.
 */
package app.model

import io.realm.RealmObject
import java.util.Date

/**
 * Date() takes the time the object is built, while timestamp defaults to 0, so the two fields
 * match only if both are set.
 */
open class MoodEntry(
        var timestamp:Long=0,
        var durationMillis:Long=0,
        var date:Date = Date(),
        var value:String="")
    :RealmObject(){

    /**
     * Candidate label strings. Value is a plain String, so nothing limits it to these.
     */
    companion object{
        val badLabel="bad"
        val middleLabel="middle"
        val goodLabel="good"
        val withoutLabel="without"
    }
}
