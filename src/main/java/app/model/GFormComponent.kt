/*
 * Realm models for sheet forms: each component becomes one field. Options hold key/label pairs for
 * lists and radios.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

open class GFormComponent(
    var id: Long = 0,
    var type: String = "",
    var title: String = "",
    var description: String = "",
    var required: Boolean = false,
    var defaultValue: String = "",
    var machineName: String = "",
    var columnCount: Int = 1,
    var options: RealmList<GFormOption> = RealmList()
) : RealmObject()

open class GFormOption(
    var key: String = "",
    var label: String = ""
) : RealmObject()
