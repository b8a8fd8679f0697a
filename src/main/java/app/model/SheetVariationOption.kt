package app.model

import io.realm.RealmObject

/** One option of a variation type, with the price it adds. */
open class SheetVariationOption(
    var identifier: Long = 0,
    var variant: ProductVariant? = null,
    var price: Float = 0f
) : RealmObject()
