/*
 * Starts a Realm query for SheetVariationOption objects with a non-null "variationOption" field.
 */
package app.search

import app.model.SheetVariationOption
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.queryVariationOptions(): RealmQuery<SheetVariationOption> {
	return where(SheetVariationOption::class.java).isNotNull("variationOption")
}
