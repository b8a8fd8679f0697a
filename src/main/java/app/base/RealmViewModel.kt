package app.base

import androidx.lifecycle.ViewModel
import app.dao.AppDao
import io.realm.Realm

/** Keeps one Realm instance open for an activity's life and gives its dao. */
class RealmViewModel : ViewModel() {
    private val realm: Realm = Realm.getDefaultInstance()
    val dao = AppDao(realm)

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }
}
