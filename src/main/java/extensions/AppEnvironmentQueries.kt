package extensions

import app.model.AppEnvironment
import io.realm.Realm
import io.realm.RealmQuery

/** The id of the app this build shows. */
const val CURRENT_APP_ID = 918L

object AppEnvironmentQueries {
    fun query(realm: Realm): RealmQuery<AppEnvironment> = realm.where(AppEnvironment::class.java)
}

fun RealmQuery<AppEnvironment>.forCurrentApp(): RealmQuery<AppEnvironment> = equalTo("appId", CURRENT_APP_ID)
