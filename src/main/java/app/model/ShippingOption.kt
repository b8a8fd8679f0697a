package app.model

import io.realm.RealmObject

/** A shipping option of the shop; the thresholds are cart totals from which it is free or taxed. */
open class ShippingOption(
    var id: Long = 0,
    var title: String = "",
    var shippingCost: Float? = null,
    var freeThreshold: Float? = null,
    var taxAmount: Float? = null,
    var taxThreshold: Float? = null
) : RealmObject()
