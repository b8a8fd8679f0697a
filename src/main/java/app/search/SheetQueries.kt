/*
 * Builds a Realm query over Sheet objects whose "sheet" field is not null.
 */
package app.search

import app.model.Sheet
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.querySheets(): RealmQuery<Sheet> {
	return where(Sheet::class.java).isNotNull("sheet")
}
