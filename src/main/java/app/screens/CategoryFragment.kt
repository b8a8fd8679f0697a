/*
 * Builds a sheet list in one of three modes chosen by the factory methods. The mode and the
 * optional category id travel in the arguments, are read in onCreate, and decide in onViewCreated
 * which Realm query fills the list. The results are copied into a plain list for a simple adapter,
 * whose rows show the sheet title and open the sheet through SheetNavigator.openSheet with this
 * fragment's categoryId. The mode also decides the toolbar title.
 */
package app.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.Sheet
import app.navigation.SheetNavigator
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import interfaces.ToolbarTitleProvider
import io.realm.RealmResults
import java.util.Date

/**
 * A list of sheets that opens the tapped one: a category's sheets, the agenda (the scheduled sheets
 * still ahead) or the app's info sheets.
 */
class CategoryFragment : Fragment(), ToolbarTitleProvider {

    companion object {
        private const val ARG_CATEGORY_ID = "categoryId"
        private const val ARG_MODE = "mode"
        private const val MODE_CATEGORY = "category"
        private const val MODE_AGENDA = "agenda"
        private const val MODE_INFO_APP = "infoApp"

        fun newInstance(categoryId: String): CategoryFragment = create(MODE_CATEGORY, categoryId)

        fun newAgenda(): CategoryFragment = create(MODE_AGENDA, null)

        fun newInfoApp(): CategoryFragment = create(MODE_INFO_APP, null)

        /**
         * Both keys are always written. categoryId is null for the agenda and info modes, so
         * reading it later yields null.
         */
        private fun create(mode: String, categoryId: String?): CategoryFragment {
            return CategoryFragment().also {
                it.arguments = Bundle().apply {
                    putString(ARG_MODE, mode)
                    putString(ARG_CATEGORY_ID, categoryId)
                }
            }
        }
    }

    private lateinit var activity: AppActivity
    private var categoryId: String? = null
    private var mode = MODE_CATEGORY
    private var sheets: RealmResults<Sheet>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = requireActivity() as AppActivity
        // A missing mode falls back to category mode. onCreate must run before onViewCreated and
        // toolbarTitle, because both of them use activity.
        mode = arguments?.getString(ARG_MODE) ?: MODE_CATEGORY
        categoryId = arguments?.getString(ARG_CATEGORY_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sheet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sheetDao = activity.dao.sheetDao()
        // This is null when there is no id or the id is not in the database; in category mode that
        // leaves sheets null and the list empty.
        val category = categoryId?.let { activity.dao.categoryDao().findById(it) }
        sheets = when (mode) {
            // Keeps scheduled sheets that are not hidden from the agenda and have at least one
            // occurrence ending at or after now, sorted by sortOrder. For example, a sheet whose
            // dates end yesterday and next week is kept, while one whose dates all ended yesterday
            // is dropped.
            MODE_AGENDA -> sheetDao.query().equalTo("isScheduled", true).equalTo("hiddenFromAgenda", false)
                .greaterThanOrEqualTo("occurrences.dateEnd", Date()).sort("sortOrder").findAll()
            MODE_INFO_APP -> sheetDao.aboutQuery().findAll()
            else -> category?.let { sheetDao.sheetsForCategory(it, true, true, true).findAll() }
        }
        // toList takes the query's members once, so later database changes do not alter which rows
        // appear until the view is rebuilt.
        val list = sheets?.toList() ?: listOf()
        view.findViewById<RecyclerView>(R.id.recyclerViewSheets).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = SheetListAdapter(list)
        }
        // The empty text shows whenever no sheet matched, including when sheets stayed null.
        view.findViewById<TextView>(R.id.textViewEmpty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Agenda mode has no title. Category mode looks the category up again and falls back to an
     * empty title when it is missing.
     */
    override fun toolbarTitle(): String = when (mode) {
        MODE_INFO_APP -> activity.getString(R.string.drawer_info_app)
        MODE_AGENDA -> ""
        else -> categoryId?.let { activity.dao.categoryDao().findById(it)?.title } ?: ""
    }

    override fun shouldPopBackStack(): Boolean = false

    private inner class SheetListAdapter(private val items: List<Sheet>) : RecyclerView.Adapter<SheetHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetHolder =
            SheetHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet_row, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: SheetHolder, position: Int) {
            val sheet = items[position]
            // The id is captured as a String at bind time, so the click listener never reads the
            // Realm object afterwards.
            val sheetId = sheet.id
            holder.title.text = sheet.title
            // In agenda and info modes categoryId is null, so the sheet opens without a category.
            holder.itemView.setOnClickListener { SheetNavigator.openSheet(activity, sheetId, categoryId) }
        }
    }

    private class SheetHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.textViewSheetTitle)
    }
}
