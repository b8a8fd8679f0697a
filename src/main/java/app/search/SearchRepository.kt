package app.search

import app.model.AppRecord
import io.realm.Realm
import io.realm.RealmQuery

object SearchRepository {
    /** The record of a downloaded app (installed once its installedDate is set). */
    fun findAppById(realm: Realm, appId: Long): RealmQuery<AppRecord> =
        realm.where(AppRecord::class.java).equalTo("appId", appId)
}
