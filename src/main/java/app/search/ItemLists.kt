package app.search

import io.realm.RealmResults

/** A plain list of the results, to filter and sort outside Realm. */
fun <T> RealmResults<T>.toItemList(): List<T> = toList()
