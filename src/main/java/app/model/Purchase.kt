/*
 * A Realm-stored purchase record with an optional date, payment details, and price, discount and
 * tax as floats. It also holds the bought products and two type constants.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class Purchase(
    var id: Long = 0,
    var date: Date? = null,
    var paymentType: String = "",
    var paymentMethod: String = "",
    var price: Float = 0f,
    var discount: Float = 0f,
    var tax: Float = 0f,
    var items: RealmList<Product> = RealmList()
) : RealmObject() {
    companion object {
        val TYPE_REMOVAL = "removal"
        val TYPE_IN_APP = "in_app"
    }
}
