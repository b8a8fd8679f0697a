/*
 * Stores a product in Realm with a title, a quantity, a Float price and a list of Variation
 * objects.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

open class Product(
        var title:String="",
        var quantity:Int = 0,
        var price:Float = 0f,
        var variations:RealmList<Variation> = RealmList()):RealmObject()
