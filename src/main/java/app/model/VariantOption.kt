/*
 * Stores an option in Realm with nullable name and label and a list of ProductVariant objects.
 * ProductVariant.option points back here, but neither side updates the other.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

open class VariantOption(
        var identifier: Long=0,
        var name:String?="",
        var label:String?="",
        var productVariationOptions:RealmList<ProductVariant> = RealmList()):RealmObject()
