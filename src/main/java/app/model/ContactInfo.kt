package app.model

import io.realm.RealmObject

/**
 * A labelled value of a sheet's contact or complementary-information rows; type tells what a tap
 * does with the value (phone, email, web) and is empty for plain text.
 */
open class ContactInfo(
    var type: String = "",
    var title: String = "",
    var value: String = ""
) : RealmObject()
