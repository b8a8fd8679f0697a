/*
 * Stores a variation in Realm with a title and a Double price, while Product keeps its price as a
 * Float.
 */
package app.model

import io.realm.RealmObject

open class Variation(var title:String="",
                     var price:Double = 0.0):RealmObject()
