/*
 * Runs a search screen inside an AppActivity. The view model is built from the activity's dao, and
 * the query text it gets comes from the activity's toolbar SearchView. The activity's user
 * location is passed to it as well. In return, the view model publishes a result list and a
 * loading flag, which drive the list, the empty text and the progress bar. onCreate must run
 * before onViewCreated, because it sets the lateinit activity and viewModel that the view setup
 * reads. The toolbar listener is attached in onViewCreated and removed in onDestroyView, so
 * queries reach this fragment only while it has a view.
 */
package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.model.Category
import app.model.SheetInstance
import app.navigation.SheetNavigator
import app.views.TextBinder
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity

/**
 * The search screen: the toolbar's search view feeds the view model, whose results (categories,
 * then sheet occurrences) are listed here; a tap opens the result.
 */
class SearchFragment : Fragment(), SearchView.OnQueryTextListener {
    private lateinit var activity: AppActivity
    private lateinit var viewModel: SearchViewModel
    private val adapter = ResultsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException when the host activity is not an AppActivity.
        activity = getActivity() as AppActivity
        // SearchViewModel needs the dao in its constructor, so a factory is required. The provider
        // is scoped to this fragment, so the same view model outlives a rebuilt view.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory ignores modelClass and always returns a SearchViewModel, so the cast
                // is only sound for the get call below.
                @Suppress("UNCHECKED_CAST")
                return SearchViewModel(activity.dao) as T
            }
        }).get(SearchViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter = adapter
        // Null and empty differ here. Null clears the list and hides the empty text, while a
        // non-null empty list shows it: null gives GONE, and [] gives VISIBLE.
        viewModel.results.observe(viewLifecycleOwner) { results ->
            adapter.setResults(results.orEmpty())
            view.findViewById<TextView>(R.id.textViewSearchEmpty).visibility =
                if (results != null && results.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            view.findViewById<ProgressBar>(R.id.progressBarSearch).visibility = if (loading) View.VISIBLE else View.GONE
        }
        // Each new location is handed to the view model, so results can depend on where the user
        // is.
        activity.mUserLocationViewModel.location.observe(viewLifecycleOwner) { viewModel.setLocation(it) }
        // If the toolbar has no search view, no listener is set and the view model is never asked
        // to search.
        activity.findViewById<SearchView>(R.id.searchViewToolbarSearch)?.setOnQueryTextListener(this)
    }

    override fun onDestroyView() {
        // Detaching keeps the activity's search view from calling a fragment whose view is gone.
        activity.findViewById<SearchView>(R.id.searchViewToolbarSearch)?.setOnQueryTextListener(null)
        super.onDestroyView()
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        viewModel.search(newText)
        // Every keystroke triggers a search, and true marks the change as handled.
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        viewModel.search(query)
        // False leaves SearchView free to run its own default submit action after the search.
        return false
    }

    private fun open(result: Any) {
        // The occurrence id may be null when the instance has no occurrence. Results of any other
        // type do nothing on tap.
        when (result) {
            is Category -> SheetNavigator.openCategory(activity, result)
            is SheetInstance -> SheetNavigator.openSheet(activity, result.sheet.id, result.sheet.categoryId, result.occurrence?.id)
        }
    }

    inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ResultHolder>() {
        private var results: List<Any> = emptyList()

        fun setResults(results: List<Any>) {
            this.results = results
            // The whole list is rebound, with no item diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_search_result, parent, false))

        override fun onBindViewHolder(holder: ResultHolder, position: Int) = holder.bind(results[position])

        inner class ResultHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val titleView: TextView = view.findViewById(R.id.textViewTitle)
            private val subtitleView: TextView = view.findViewById(R.id.textViewSubtitle)

            fun bind(result: Any) {
                // Holders are reused, so the click target is reset on every bind.
                itemView.setOnClickListener { open(result) }
                when (result) {
                    is Category -> {
                        titleView.text = result.title
                        TextBinder.bind(subtitleView, null)
                    }
                    is SheetInstance -> {
                        titleView.text = result.sheet.title
                        // The subtitle is the occurrence start date in the activity's medium date
                        // format, or null when there is no occurrence.
                        TextBinder.bind(subtitleView, result.occurrence?.let { activity.dateFormatMedium.format(it.dateStart) })
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "SearchFragment"
    }
}
