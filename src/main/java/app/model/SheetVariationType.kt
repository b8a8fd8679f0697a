package app.model

import io.realm.RealmList
import io.realm.RealmObject

/** A product's variation type (size, colour...) with the options the buyer picks from. */
open class SheetVariationType(
    var identifier: Long = 0,
    var option: VariantOption? = null,
    var options: RealmList<SheetVariationOption> = RealmList()
) : RealmObject()
