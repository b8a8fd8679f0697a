/*
 * A Realm-stored announcement record. It holds display texts with per-language translation lists,
 * button and image settings, two group lists and type strings. It also has a helper that renders
 * its creation moment as a readable line.
 */
package app.model

import android.content.Context
import com.lesscouts.janu.R
import io.realm.RealmList
import io.realm.RealmObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * Realm needs to instantiate this open RealmObject subclass.
 */
open class Announcement(
    var id: String = "",
    var subtitle: String? = null,
    var active: Boolean = false,
    var timestamp: Long = 0,
    var dismissible: Boolean = false,
    var body: String = "",
    var bodyTranslations: RealmList<Translation> = RealmList(),
    var buttonActionType: String = "",
    var buttonLinkId: String = "",
    var buttonTitle: String = "",
    var buttonWebsite: String = "",
    var created: Date = Date(),
    var title: String = "",
    var titleTranslations: RealmList<Translation> = RealmList(),
    var type: String = "",
    var logType: String = "",
    var imageName: String = "",
    var imageUri: String = "",
    var imageUriHi: String = "",
    var visible: Boolean = false,
    var groupsAllOf: RealmList<Group> = RealmList(),
    var groupsOneOf: RealmList<Group> = RealmList(),
    var originalLanguage: String? = null,
    var isShowingTranslatedTexts: Boolean = false
) : RealmObject() {
    /**
     * These are known values for the free-form type strings; the class itself never checks that
     * type holds one of them.
     */
    companion object {
        val TYPE_NORMAL = "normal"
        val TYPE_LOG = "log"
        val TYPE_NONE = "none"
        val TYPE_GALLERY = "gallery"
        val TYPE_SHEET = "sheet"
        val TYPE_CATEGORY = "category"
        val TYPE_WEBSITE = "website"
        val TYPE_EXTERNAL = "external"
        val TYPE_SURVEY = "survey"
    }

    /**
     * Joins the locale's full date form and a 24-hour time, both in the default time zone, through
     * the created_date_time resource, then trims outer whitespace; created at 09:05 gives the time
     * part 09:05.
     */
    fun formatCreated(context: Context): String {
        val date = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(created)
        val time = SimpleDateFormat("HH:mm").format(created)
        return context.getString(R.string.created_date_time, date, time).trim()
    }
}
