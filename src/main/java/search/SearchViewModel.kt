package search

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import logging.Logger

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.util.Locale

import app.dao.AppDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import app.model.Category
import app.model.Sheet as SheetProductRealm
import models.Invoice as UserRealm

import app.search.filterOccurrences
import app.search.sortBySearchMode
import app.search.toItemList

import text.TextNormalizer

class SearchViewModel(private val realmDao: AppDao) : ViewModel() {

    private var nameResults: RealmResults<Category>? = null
    private var itemResults: RealmResults<Category>? = null
    private var entityResults: RealmResults<SheetProductRealm>? = null
    private val ownerResults = realmDao.userDao().query()
        .findAllAsync().apply {
            // A change in users re-subscribes the item results, which reruns the last search.
            addChangeListener(OrderedRealmCollectionChangeListener(this@SearchViewModel::onOwnersChanged))
        }

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private var mergeJob: Job? = null
    private var query: String? = null
    private var location: Location? = null

    // A category counts only if its chain of parents ends at the root id "0".
    private fun isReachableFromRoot(category: Category, categories: List<Category>): Boolean {
        // True only when some ancestor found in the list has parentId "0". A category whose own
        // parent is missing from the list counts as unreachable.
        val next = categories.find { other -> other.id == category.parentId }
        return when {
            next != null -> when {
                next.parentId == "0" -> true
                else -> isReachableFromRoot(next, categories)
            }
            else -> false
        }
    }

    private fun onOwnersChanged(users: RealmResults<UserRealm>, changeSet: OrderedCollectionChangeSet?) {
        observeItems()
    }

    private fun onNamesChanged(names: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
        mergeEntities()
    }

    private fun onEntitiesChanged(entities: RealmResults<SheetProductRealm>, changeSet: OrderedCollectionChangeSet?) {
        mergeEntities()
    }

    private fun mergeEntities() {
        val items = itemResults
        val products = entityResults
        val names = nameResults
        // Merging waits until all three result sets are valid and loaded. Otherwise it does
        // nothing, and the next change listener calls it again.
        if (items != null && items.isValid && items.isLoaded) {
            if (products != null && products.isValid && products.isLoaded) {
                if (names != null && names.isValid && names.isLoaded) {
                    val searchMode = realmDao.preferences().searchMode()

                    // Frozen snapshots keep the merge input fixed even if the live results update
                    // before the coroutine runs.
                    val itemsSnapshot = items.freeze()
                    val productsSnapshot = products.freeze()
                    val namesSnapshot = names.freeze()

                    // Cancelling the earlier merge stops results for an older query from
                    // overwriting newer ones.
                    mergeJob?.cancel()

                    val current = location
                    if (current != null) {
                        Logger.tag("userlocation").log(current.toString())
                    }

                    mergeJob = scope.launch {
                        val job = async {
                            val all = itemsSnapshot.toItemList()
                            val reachable = all.filter { isReachableFromRoot(it, all) }
                            val ids = reachable.map { it.id }
                            // intersect drops duplicate name matches and keeps them first, in
                            // name-result order, ahead of the sorted products.
                            val matches = namesSnapshot.toItemList().intersect(reachable).toList()
                            // A product is kept when any of its attribute ids equals the id of a
                            // reachable category.
                            val others = productsSnapshot.toItemList().filter { item ->
                                ids.find { id ->
                                    listOf(item.categoryId).contains(id)
                                } != null
                            }
                            matches + others.sortBySearchMode(searchMode, current)
                                .filterOccurrences(null, false, null)
                        }

                        val items = job.await()
                        // A merge cancelled while awaiting never publishes or clears the loading
                        // flag.
                        if (isActive) {
                            entities.value = items
                            loading.postValue(false)
                        }
                    }

                }
            }
        }
    }

    private fun observeItems() {
        itemResults?.removeAllChangeListeners()
        itemResults = realmDao.categoryDao().query().findAllAsync().apply {
            // Any item change reruns the search with the stored query.
            addChangeListener { _, _ -> search(query) }
        }
    }

    override fun onCleared() {
        job.cancel()
        nameResults?.removeAllChangeListeners()
        entityResults?.removeAllChangeListeners()
        itemResults?.removeAllChangeListeners()
        loading.postValue(false)
        ownerResults.removeAllChangeListeners()
        super.onCleared()
    }

    private val entities = MutableLiveData<List<Any>?>(null)
    private val loading = MutableLiveData(false)

    val _entities: LiveData<List<Any>?>
        get() = entities

    val _loading: LiveData<Boolean>
        get() = loading

    fun search(query: String?) {
        this.query = query
        // After onCleared the job is cancelled, so no new Realm queries or listeners are started.
        if (job.isCancelled) {
            return
        }
        val q = query?.let { TextNormalizer.normalize(it.trim().lowercase(Locale.getDefault())).toString() }
        // Old result sets lose their listeners so changes for a previous query cannot trigger
        // merges.
        entityResults?.removeAllChangeListeners()
        nameResults?.removeAllChangeListeners()
        // A query that is blank after trimming and normalizing clears the results to null rather
        // than an empty list.
        if (!q.isNullOrEmpty()) {
            loading.postValue(true)
            realmDao.sheetDao().search(q).findAllAsync().apply {
                val entitiesObserver = OrderedRealmCollectionChangeListener(::onEntitiesChanged)
                addChangeListener(entitiesObserver)
                entityResults = this
            }

            realmDao.categoryDao().search(q).findAllAsync().apply {
                val namesObserver = OrderedRealmCollectionChangeListener(::onNamesChanged)
                addChangeListener(namesObserver)
                nameResults = this
            }
        } else {
            // A merge still running for the previous query would publish its results over this.
            mergeJob?.cancel()
            loading.postValue(false)
            entities.value = null
        }
    }

    fun setLocation(location: Location?) {
        this.location = location
    }
}
