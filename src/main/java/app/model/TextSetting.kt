/*
 * Stores a text setting in Realm with a title, a default value, a type string and a list of
 * TextValue entries.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

open class TextSetting(var title: String="",
                       var defaultValue: String="",
                       var type: String="",
                       var values:RealmList<TextValue> = RealmList())
    :RealmObject() {

    /**
     * Type strings defined for a setting. The type field is a plain String and accepts any value.
     */
    companion object{
        val textType = "text"
        val longTextType = "longtext"
        val listItemType = "list_item"
    }
}
