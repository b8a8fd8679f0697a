/*
 * Shows the current user's favorite sheets and categories in a RecyclerView, with an empty view
 * when there are none. onCreate builds FavoritesViewModel through its own factory. onViewCreated
 * attaches a MixAdapter, dividers and an ItemTouchHelper whose SwipeDeleteCallback forwards
 * gestures to FavoritesMoveHandler. Each published list passes through onItemsChanged, which
 * toggles visibility and hands the list to updateAdapter, where DiffUtil compares it with the
 * adapter's previous items. The binding exists only between onCreateView and onDestroyView, so
 * every binding access must fall inside that window.
 */
package favorites

import adapters.MixAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import app.base.BaseApplication
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import databinding.FragmentFavoritesBinding
import app.dividers.DividerItemDecoration
import androidx.core.view.ViewCompat
import app.model.Category
import app.model.SheetInstance

class FavoritesFragment : Fragment() {

    /**
     * Set in onCreate by casting the host, so the fragment must be attached to an AppActivity; the
     * factory and the move handler read its dao.
     */
    private lateinit var activity: AppActivity

    private var _binding: FragmentFavoritesBinding? = null
    private lateinit var favoritesViewModel: FavoritesViewModel

    companion object {

        private const val TAG = "FavoritesFragment"

        private const val FRAGMENT_TAG = TAG

        fun tag(): String {
            return FRAGMENT_TAG
        }

        /**
         * It takes the fragment explicitly and reads binding, so it must only run while the view
         * exists, which the observer registered with viewLifecycleOwner provides.
         */
        private fun onItemsChanged(fragment: FavoritesFragment, items: List<Any>) {

            // The adapter is updated in both branches, so an empty list also clears any rows it
            // held.
            when(items.isEmpty()) {
                true -> {
                    fragment.binding.recyclerView.visibility = View.GONE
                    fragment.binding.emptyView.visibility = View.VISIBLE
                }
                false -> {
                    fragment.binding.emptyView.visibility = View.GONE
                    fragment.binding.recyclerView.visibility = View.VISIBLE
                }
            }

            fragment.updateAdapter(items)
        }
    }

    private val binding: FragmentFavoritesBinding
        get() = _binding!!

    private fun updateAdapter(items: List<Any>) {

        val adapter = binding.recyclerView
                .adapter as MixAdapter

        // When the adapter has no list yet, the diff runs against an empty one; for example 0 old
        // and 3 new items give one insertion of 3 rows.
        val oldItems = adapter.items ?: emptyList()
        val callback = FavoritesDiffCallback(oldItems, items)

        val result = DiffUtil.calculateDiff(callback)

        // The new list must be in the adapter before the updates are dispatched, because the
        // resulting binds read items.
        adapter.setItemsUnchecked(items)

        result.dispatchUpdatesTo(adapter)

        // RecyclerView caches decoration offsets per row; invalidating them makes the dividers be
        // measured again for the new order.
        binding.recyclerView.invalidateItemDecorations()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity

        // A provider scoped to this fragment reuses an existing FavoritesViewModel across
        // configuration changes; the factory runs only when none exists, and it needs activity
        // assigned just above.
        val factory = FavoritesViewModelFactory(FavoritesViewModel::class.java, this)
        favoritesViewModel = ViewModelProvider(this, factory).get(FavoritesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        // Only a top-level instance sets the activity's toolbar title; a nested one leaves it
        // alone.
        if(parentFragment == null)
            (activity.getCachedView(R.id.toolbarTitle) as TextView)
                    .setText(activity.getString(R.string.favorite))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()
        val adapter = MixAdapter(activity, this, null)
        binding.recyclerView.adapter = adapter

        binding.recyclerView.addItemDecoration(
                DividerItemDecoration((view.context.applicationContext as BaseApplication).getDecorationConfig()))

        val swipeCallback = SwipeDeleteCallback(
                context,
                FavoritesMoveHandler(
                        requireContext().applicationContext,
                        adapter,
                        activity.dao
                )
        )

        val touchHelper = ItemTouchHelper(swipeCallback)
        touchHelper.attachToRecyclerView(binding.recyclerView)

        if(parentFragment != null)
            ViewCompat.setNestedScrollingEnabled(binding.recyclerView,
                    false)


        // Delivery stops when the view is destroyed, and a recreated view receives the latest list
        // again on registration.
        favoritesViewModel.items.observe(viewLifecycleOwner,
                { items -> onItemsChanged(this, items) })
    }

    /**
     * Rows are the same item only when both are SheetInstance and match, or both are Category with
     * equal id; a sheet and a category are always different items.
     */
    private class FavoritesDiffCallback(
            private val oldItems: List<Any>,
            private val newItems: List<Any>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition];
            val newItem = newItems[newItemPosition];

            return when {
                oldItem is SheetInstance && newItem is SheetInstance -> oldItem.matches(newItem)
                oldItem is Category && newItem is Category -> oldItem.id == newItem.id
                else -> false
            }
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val oldItem = oldItems[oldItemPosition];
            val newItem = newItems[newItemPosition];

            return oldItem == newItem
        }
    }

    private class FavoritesViewModelFactory(
            private val viewModelClass: Class<*>,
            private val fragment: FavoritesFragment
    ) : ViewModelProvider.Factory {

        /**
         * Only a class assignable from FavoritesViewModel is accepted, with an unchecked cast; any
         * other class throws IllegalArgumentException.
         */
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            return if(modelClass.isAssignableFrom(viewModelClass))
            {
                val dao = fragment.activity.dao
                FavoritesViewModel(dao) as T
            }
            else {
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
