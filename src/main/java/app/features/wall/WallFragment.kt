/*
 * Builds the wall as one grid RecyclerView fed by WallAdapter. Three live database queries
 * (categories, sheets, announcements) each have a change listener. Each listener recomputes its
 * own section and hands it to the adapter; favourites come from a FavoritesViewModel observed with
 * the view's lifecycle. The queries and listeners are created in onViewCreated and detached in
 * onDestroyView. Each update method therefore returns quietly when its results are missing or no
 * longer valid.
 */
package app.features.wall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dates.startOfDay
import app.dividers.DividerItemDecoration
import app.model.Announcement
import app.model.Category
import app.model.Sheet
import app.model.SheetInstance
import app.navigation.SheetNavigator
import app.search.SheetAvailability
import category.CategoryClickListener
import category.CategoryWithoutImageHolder
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.model.Favorites
import com.mirivia.app720.model.MenuInsideOutside
import com.mirivia.app720.model.SheetsAgenda
import extensions.isAvailable
import favorites.FavoritesViewModel
import io.realm.RealmResults
import io.realm.Sort
import java.util.Calendar

/**
 * The home's wall tab: the inside/outside switch when the app's root holds exactly two parent
 * categories, the categories, the favourites and agenda strips and the news, all kept up to date
 * from the database.
 */
class WallFragment : Fragment(), CategoryClickListener {

    private lateinit var activity: AppActivity
    private var adapter: WallAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * Starts true, so the first of the two root categories is shown until the user switches.
     */
    private var insideSelected = true
    /** The last vertical scroll step: negative while scrolling back up. */
    var scrollOffset = 0
        private set
    private var categories: RealmResults<Category>? = null
    private var sheets: RealmResults<Sheet>? = null
    private var messages: RealmResults<Announcement>? = null

    fun getInsideSelected() = insideSelected

    /**
     * Recomputes the shown categories straight away with the new side.
     */
    fun setInsideSelected(insideSelected: Boolean) {
        this.insideSelected = insideSelected
        updateCategories()
    }

    fun getSelectedColor(): Int = activity.getPrimaryColor()

    /**
     * Returns 0 before the view exists or after it is destroyed.
     */
    fun getScrollPosition(): Int = layoutManager?.findFirstVisibleItemPosition() ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_wall, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity = requireActivity() as AppActivity
        val wallAdapter = WallAdapter(requireContext(), activity, this, this)
        val columnCount = if (resources.getBoolean(R.bool.isTablet)) 4 else 2
        val gridLayoutManager = GridLayoutManager(requireContext(), columnCount)
        // In a non-list style each category takes one column; every other row takes the full
        // width. For example, a tablet with 4 columns in grid style shows four categories per row,
        // while news and strips span all 4.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = wallAdapter.getItemViewType(position)
                val isCategory = type == WallAdapter.TYPE_CATEGORY_WITH_IMAGE || type == WallAdapter.TYPE_CATEGORY_WITHOUT_IMAGE
                return if (isCategory && activity.getAppPreferences().categoriesStyle != CategoryWithoutImageHolder.STYLE_LIST) 1 else columnCount
            }
        }
        // The layout's root view must be the RecyclerView itself, or this cast throws.
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = wallAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(wallAdapter))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only the latest step is kept, not a running total.
                scrollOffset = dy
            }
        })
        adapter = wallAdapter
        layoutManager = gridLayoutManager

        val dao = activity.dao
        // Sorted by sortOrder, so roots[0] and roots[1] in updateCategories follow that order.
        categories = dao.categoryDao().query().sort("sortOrder").findAll().also {
            it.addChangeListener { _ -> updateCategories() }
        }
        // Called directly so the adapter is filled without waiting for a database change.
        updateCategories()
        sheets = dao.sheetDao().query().findAll().also {
            it.addChangeListener { _ -> updateAgenda() }
        }
        updateAgenda()
        messages = dao.realm.where(Announcement::class.java).sort("created", Sort.DESCENDING).findAll().also {
            it.addChangeListener { _ -> updateMessages() }
        }
        updateMessages()

        // The factory injects the activity's dao; the view model is scoped to this fragment.
        val favoritesViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(dao) as T
        }).get(FavoritesViewModel::class.java)
        favoritesViewModel.items.observe(viewLifecycleOwner, { items ->
            adapter?.setFavorites(items.takeIf { it.isNotEmpty() }?.let { Favorites(it) })
        })
    }

    override fun onDestroyView() {
        // Listeners are removed so database changes no longer reach an adapter whose view is gone;
        // nulling the adapter also turns later updates into no-ops.
        categories?.removeAllChangeListeners()
        sheets?.removeAllChangeListeners()
        messages?.removeAllChangeListeners()
        adapter = null
        layoutManager = null
        super.onDestroyView()
    }

    override fun onCategoryClick(category: Category) {
        SheetNavigator.openCategory(activity, category)
    }

    /**
     * Roots are categories whose parent is empty or the root id, excluding the root itself. The
     * inside/outside menu appears only with exactly two roots that each have at least one child.
     * Example: roots A and B, both with children, and insideSelected true shows A's children. With
     * three roots, or if B has no children, the roots themselves are shown and no menu is set.
     */
    private fun updateCategories() {
        val all = categories?.takeIf { it.isValid } ?: return
        val roots = all.filter { it.id != Category.rootCategoryId && (it.parentId.isEmpty() || it.parentId == Category.rootCategoryId) }
        val menu = if (roots.size == 2 && roots.all { root -> all.any { it.parentId == root.id } })
            MenuInsideOutside(roots[0], roots[1]) else null
        val shown = menu?.let { m ->
            val selected = if (insideSelected) m.inside else m.outside
            all.filter { it.parentId == selected.id }
        } ?: roots
        adapter?.setMenuInsideOutside(menu)
        adapter?.setCategories(shown, activity.getAppPreferences().categoriesStyle)
    }

    private fun updateAgenda() {
        val all = sheets?.takeIf { it.isValid } ?: return
        // Midnight today, so an occurrence starting earlier today still counts.
        val today = Calendar.getInstance().startOfDay().time
        // Keeps visible, available sheets and expands each into one instance per occurrence
        // starting today or later. The results are sorted by start and the first AGENDA_SIZE are
        // taken. A sheet with occurrences yesterday and tomorrow contributes only tomorrow's. The
        // !! holds because every instance here is built with an occurrence.
        val next = all.filter { !it.hiddenFromAgenda && SheetAvailability.isAvailable(it) }
            .flatMap { sheet -> sheet.occurrences.filter { !it.dateStart.before(today) }.map { SheetInstance(sheet, it) } }
            .sortedBy { it.occurrence!!.dateStart }
            .take(AGENDA_SIZE)
        // No upcoming occurrence means null rather than an empty agenda.
        adapter?.setSheetsAgenda(next.takeIf { it.isNotEmpty() }?.let { SheetsAgenda(it) })
    }

    private fun updateMessages() {
        val all = messages?.takeIf { it.isValid } ?: return
        // The query is ordered newest first, and the filter keeps that order.
        adapter?.setMessages(all.filter { it.isAvailable() })
    }

    companion object {
        private const val AGENDA_SIZE = 10
    }
}
