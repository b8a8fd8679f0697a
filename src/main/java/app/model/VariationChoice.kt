/*
 * Realm record pairing a numeric id with an optional variation option.
 */
package app.model

import io.realm.RealmObject

open class VariationChoice(
        var id: Long = 0,
        var variation: SheetVariationOption? = null
) : RealmObject()
