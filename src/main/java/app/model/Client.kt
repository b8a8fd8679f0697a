/*
 * Stores a client in Realm as an id string and a name, both empty by default.
 */
package app.model

import io.realm.RealmObject

open class Client(
        var id:String="",
        var name:String="")
    :RealmObject()
