/*
 * Builds the favorites list for FavoritesFragment from two asynchronous Realm queries: all
 * favorite records, and the current user's favorites. Each query's change listener posts its
 * results into a MutableLiveData. The two are combined, and a map turns the user's favorites into
 * SheetInstance and Category rows in query order. onCleared removes the listeners, so the results
 * stop feeding the LiveData once the view model is gone.
 */
package favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.search.SheetAvailability
import app.dao.AppDao
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import livedata.LiveDataUtils
import model.Favorite
import app.model.Sheet
import app.model.SheetInstance
import utils.RealmUtils

class FavoritesViewModel(dao: AppDao) : ViewModel() {

    val items: LiveData<List<Any>>

    private var recordsResults: RealmResults<Favorite>? = null
    private val recordsLiveData: MutableLiveData<RealmResults<Favorite>>

    private var itemsResults: RealmResults<Favorite>? = null
    private val itemsLiveData: MutableLiveData<RealmResults<Favorite>>

    init {

        var liveData: MutableLiveData<RealmResults<Favorite>>
        var results: RealmResults<Favorite>

        // These results serve only as a trigger: a change to any favorite reruns the map below,
        // even though the rows come from the user's query.
        results = dao.favoriteDao().favorites()
                .findAllAsync()

        liveData = MutableLiveData<RealmResults<Favorite>>(results)

        results.addChangeListener(OrderedRealmCollectionChangeListener { changed, changes -> onRecordsChanged(changed, changes) })

        this.recordsResults = results
        this.recordsLiveData = liveData

        // Rows come from this per-user query, so its order is the order shown.
        val items = dao.favoriteDao()
                .findAllFor(dao.userDao().currentUserId())
                .findAllAsync()

        val itemsData = MutableLiveData<RealmResults<Favorite>>(items)

        items.addChangeListener(OrderedRealmCollectionChangeListener { changed, changes -> onItemsUpdated(changed, changes) })

        this.itemsResults = items
        this.itemsLiveData = itemsData

        val combined = LiveDataUtils.combine(recordsLiveData, itemsLiveData)

        this.items = Transformations.map(combined) { result ->
            val records = result.first
            val items = result.second

            // Until RealmUtils.isUsable accepts both async results, the map yields an empty list,
            // which the fragment shows as the empty view.
            if(records === null || !RealmUtils.isUsable(records) || items === null || !RealmUtils.isUsable(items) ) {
                emptyList<Any>()
            }
            else {
                val list: MutableList<Any> = java.util.ArrayList<Any>()

                for (item in items) {
                    var listItem: Any? = null

                    when(item.type) {
                        // A sheet favorite is dropped when its sheet is null or fails
                        // SheetAvailability.isAvailable.
                        Favorite.sheetType() -> {
                            val sheet: Sheet? = item.sheet
                                       ?.takeIf { sheet -> SheetAvailability.isAvailable(sheet) }

                            // An occurrence is looked up only when the favorite has an occurrence
                            // id; an id with no match gives a SheetInstance with a null
                            // occurrence.
                            val sheetOccurrence = sheet
                                    ?.let {
                                            item.sheetOccurrenceId
                                                ?.let { sheetOccurrenceId ->

                                                        it.occurrences
                                                                .firstOrNull {
                                                                    occurrence -> occurrence.id == sheetOccurrenceId
                                                                }
                                                    }
                                    }

                            // copyFromRealm gives an unmanaged copy of the occurrence, while the
                            // sheet itself stays a managed object.
                            val occurrenceCopy = sheetOccurrence
                                    ?.let { occurrence -> sheet?.let { it.realm.copyFromRealm(occurrence) } }

                            listItem = sheet?.let { SheetInstance(it, occurrenceCopy) }
                        }

                        Favorite.categoryType() -> {
                            // A null category, or any type other than sheet and category, adds no
                            // row.
                            listItem = item.category
                        }
                    }

                    if(listItem != null)
                        list.add(listItem)
                }

                list
            }
        }
    }

    override fun onCleared() {
        recordsResults?.removeAllChangeListeners()
        itemsResults?.removeAllChangeListeners()
        super.onCleared()
    }

    private fun onRecordsChanged(results: RealmResults<Favorite>, changes: OrderedCollectionChangeSet) {
        recordsLiveData.postValue(results)
    }

    private fun onItemsUpdated(results: RealmResults<Favorite>, changes: OrderedCollectionChangeSet) {
        val isSwap = changes.state == OrderedCollectionChangeSet.State.UPDATE
                && changes.deletions.size == 1
                && changes.changes.size == 1
                && changes.insertions.size == 1

        // a single move (deletion and change at one index, insertion at another) is not published
        when(isSwap
                && changes.deletions[0].toInt() == changes.changes[0].toInt()
                && changes.deletions[0].toInt() != changes.insertions[0].toInt()) {
            // Returning skips postValue, so this change never reaches items through the user's
            // query. For example, deletion 2, change 2, insertion 4 is dropped, while deletion 2,
            // change 4, insertion 4 is posted.
            true -> return
            false -> {}
        }

        itemsLiveData.postValue(results)
    }
}
