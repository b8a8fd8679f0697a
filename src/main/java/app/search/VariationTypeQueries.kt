/*
 * Starts a Realm query for SheetVariationType objects whose "variationType" field is not null.
 */
package app.search

import app.model.SheetVariationType
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.queryVariationTypes(): RealmQuery<SheetVariationType> {
	return where(SheetVariationType::class.java).isNotNull("variationType")
}
