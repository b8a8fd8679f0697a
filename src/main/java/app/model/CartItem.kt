/*
 * Stores one cart entry in Realm: a sheet, its quantity and chosen variations.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Defaults on every parameter give Realm its required no-argument constructor.
 */
open class CartItem(
        var sheetId: String = "",
        var sheet: Sheet? = null,
        var quantity: Int = 0,
        var cartItemVariationOptions: RealmList<VariationChoice> = RealmList<VariationChoice>()
        ): RealmObject()
