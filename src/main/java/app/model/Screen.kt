/*
 * Stores a screen in Realm under an id string, with ordered lists of Section and Client objects.
 */
package app.model

import io.realm.RealmList
import model.Section
import io.realm.RealmObject

open class Screen(var id:String="",
                  var sections: RealmList<Section> = RealmList(),
                  var clients: RealmList<Client> = RealmList()):RealmObject()
