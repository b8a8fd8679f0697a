/*
 * Stores a product variant in Realm with an identifier, a stock count, a title and an optional
 * VariantOption.
 */
package app.model

import io.realm.RealmObject

open class ProductVariant(
        var identifier: Long=0,
        var stock: Long=0,
        var title:String="",
        var option: VariantOption? = null):RealmObject()
