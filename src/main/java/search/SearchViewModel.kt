/*
 * Runs a text search over sheets and categories and publishes the merged list through LiveData.
 * search() normalizes the query and starts async Realm queries for matching sheets and categories,
 * whose change listeners call mergeResults(). A merge runs only once the category list, the sheet
 * matches and the category matches are all loaded. It then works on frozen snapshots in a
 * coroutine, keeping only items tied to categories reachable from the root. A change in users
 * re-subscribes the category list, and each change to that list reruns search() with the stored
 * query.
 */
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
import app.model.Sheet
import models.Invoice

import app.search.filterOccurrences
import app.search.sortBySearchMode
import app.search.toItemList

import text.TextNormalizer

class SearchViewModel(private val realmDao: AppDao) : ViewModel() {

    private var matchingCategories: RealmResults<Category>? = null
    /**
     * Holds every category and is set only by observeCategories(); while it is null,
     * mergeResults() does nothing.
     */
    private var categoryResults: RealmResults<Category>? = null
    private var matchingSheets: RealmResults<Sheet>? = null
    private val userResults = realmDao.userDao().query()
        .findAllAsync().apply {
            // A change in users re-subscribes the category results, which reruns the last search.
            addChangeListener(OrderedRealmCollectionChangeListener(this@SearchViewModel::onUsersChanged))
        }

    /**
     * Parent of every merge coroutine; once onCleared() cancels it, search() returns early.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Only the newest merge may publish, so each new merge cancels this one first.
     */
    private var mergeJob: Job? = null
    /**
     * Kept so a category change can rerun the last search.
     */
    private var query: String? = null
    private var location: Location? = null

    // A category counts only if its chain of parents ends at the root id "0".
    private fun isReachableFromRoot(category: Category, categories: List<Category>): Boolean {
        // Example: C has parentId "B" and B has parentId "0", so C is reachable; a parent id
        // missing from the list gives false.
        val next = categories.find { other -> other.id == category.parentId }
        return when {
            next != null -> when {
                next.parentId == "0" -> true
                else -> isReachableFromRoot(next, categories)
            }
            else -> false
        }
    }

    /**
     * The user rows themselves are ignored; any change only rebuilds the category subscription.
     */
    private fun onUsersChanged(users: RealmResults<Invoice>, changeSet: OrderedCollectionChangeSet?) {
        observeCategories()
    }

    /**
     * Both match listeners merge, and whichever set loads last triggers the merge that actually
     * runs.
     */
    private fun onMatchingCategoriesChanged(categories: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
        mergeResults()
    }

    private fun onMatchingSheetsChanged(sheets: RealmResults<Sheet>, changeSet: OrderedCollectionChangeSet?) {
        mergeResults()
    }

    private fun mergeResults() {
        val categories = categoryResults
        val sheets = matchingSheets
        val categoryMatches = matchingCategories
        // If any set is missing, invalid or still loading, the call is dropped and a later
        // listener call must do the merge.
        if (categories != null && categories.isValid && categories.isLoaded) {
            if (sheets != null && sheets.isValid && sheets.isLoaded) {
                if (categoryMatches != null && categoryMatches.isValid && categoryMatches.isLoaded) {
                    val searchMode = realmDao.preferences().searchMode()

                    // Frozen copies keep later changes to the live results from altering the data
                    // while the merge runs.
                    val categoriesSnapshot = categories.freeze()
                    val sheetsSnapshot = sheets.freeze()
                    val matchesSnapshot = categoryMatches.freeze()

                    mergeJob?.cancel()

                    // Read once so that the logged value and the sort use the same location.
                    val current = location
                    if (current != null) {
                        Logger.tag("userlocation").log(current.toString())
                    }

                    mergeJob = scope.launch {
                        val merge = async {
                            val all = categoriesSnapshot.toItemList()
                            val reachable = all.filter { isReachableFromRoot(it, all) }
                            val ids = reachable.map { it.id }
                            // intersect drops duplicate name matches and keeps them first, in
                            // name-result order, ahead of the sorted sheets.
                            val matches = matchesSnapshot.toItemList().intersect(reachable).toList()
                            // A sheet is kept when the id of its category equals the id of a
                            // reachable category.
                            val others = sheetsSnapshot.toItemList().filter { sheet ->
                                ids.find { id ->
                                    listOf(sheet.categoryId).contains(id)
                                } != null
                            }
                            // The list mixes types, with categories first and then sheets, so
                            // results is typed as a list of Any.
                            matches + others.sortBySearchMode(searchMode, current)
                                .filterOccurrences(null, false, null)
                        }

                        val merged = merge.await()
                        // A cancelled merge never overwrites results or the loading flag.
                        if (isActive) {
                            _results.value = merged
                            _loading.postValue(false)
                        }
                    }

                }
            }
        }
    }

    private fun observeCategories() {
        // Listeners on the old category list are removed so that only the new list reruns the
        // search.
        categoryResults?.removeAllChangeListeners()
        categoryResults = realmDao.categoryDao().query().findAllAsync().apply {
            // Any category change reruns the search with the stored query.
            addChangeListener { _, _ -> search(query) }
        }
    }

    override fun onCleared() {
        // Cancelling the job stops any pending merge and makes later search() calls return early.
        job.cancel()
        matchingCategories?.removeAllChangeListeners()
        matchingSheets?.removeAllChangeListeners()
        categoryResults?.removeAllChangeListeners()
        _loading.postValue(false)
        userResults.removeAllChangeListeners()
        super.onCleared()
    }

    private val _results = MutableLiveData<List<Any>?>(null)
    private val _loading = MutableLiveData(false)

    val results: LiveData<List<Any>?>
        get() = _results

    val loading: LiveData<Boolean>
        get() = _loading

    /**
     * The query is stored before the cancelled check so a later rerun uses it. Example: "  Foo "
     * is trimmed to "Foo", lowercased to "foo" and then normalized.
     */
    fun search(query: String?) {
        this.query = query
        if (job.isCancelled) {
            return
        }
        val normalizedQuery = query?.let { TextNormalizer.normalize(it.trim().lowercase(Locale.getDefault())).toString() }
        // The old result sets lose their listeners so they can no longer start merges for a stale
        // query.
        matchingSheets?.removeAllChangeListeners()
        matchingCategories?.removeAllChangeListeners()
        // A null query, or one that is empty after normalizing, clears the results instead of
        // searching.
        if (!normalizedQuery.isNullOrEmpty()) {
            _loading.postValue(true)
            realmDao.sheetDao().search(normalizedQuery).findAllAsync().apply {
                val sheetsObserver = OrderedRealmCollectionChangeListener(::onMatchingSheetsChanged)
                addChangeListener(sheetsObserver)
                matchingSheets = this
            }

            realmDao.categoryDao().search(normalizedQuery).findAllAsync().apply {
                val categoriesObserver = OrderedRealmCollectionChangeListener(::onMatchingCategoriesChanged)
                addChangeListener(categoriesObserver)
                matchingCategories = this
            }
        } else {
            // A merge still running for the previous query would publish its results over this.
            mergeJob?.cancel()
            _loading.postValue(false)
            _results.value = null
        }
    }

    fun setLocation(location: Location?) {
        // The new location is used by the next merge only and does not rerun the search.
        this.location = location
    }
}
