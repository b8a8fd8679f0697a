/*
 * Lists all purchases in a RecyclerView and keeps that list live from a Realm query. onViewCreated
 * attaches an OrderAdapter, which also supplies the dividers. Each onResume sets the toolbar title
 * and starts an async query whose change listener passes new results to the adapter, and onPause
 * removes that listener. Results reach the list only if the adapter is already attached, which
 * onViewCreated does before onResume runs.
 */
package app.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dividers.DividerItemDecoration
import app.model.Purchase
import interfaces.ToolbarTitleProvider
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import io.realm.RealmResults

class OrdersFragment : Fragment(),ToolbarTitleProvider {
    companion object {
        private fun onOrdersChanged(fragment: OrdersFragment, results: RealmResults<Purchase>) {
            // Empty results take the same supportFragmentManager.popBackStack() path that
            // OrderFragment uses when its order check fails.
            if (results.isEmpty()) {
                fragment.appActivity.supportFragmentManager.popBackStack()
            } else {
                val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders)

                // The as? cast yields null for any other adapter, and the results are then
                // dropped.
                val adapter = recyclerView.adapter as? OrderAdapter
                // Passes the live results themselves, and setOrders redraws every row.
                adapter?.setOrders(results)
            }
        }

        val fragmentTag: String = "OrdersFragment"
    }

    private var ordersResults: RealmResults<Purchase>? = null
    lateinit var appActivity: AppActivity
    /**
     * Empty until the first onResume, so toolbarTitle returns an empty string before then.
     */
    private var title: String = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appActivity = activity as AppActivity

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The visible title is changed only while this fragment is current. The stored title below
        // is set either way, for toolbarTitle.
        if (appActivity.isCurrentFragment(this)) {
            val textViewTitle = appActivity.findViewById<TextView>(R.id.toolbarTitle)
            textViewTitle.text = appActivity.getString(R.string.orders)
        }
        title = appActivity.getString(R.string.orders)
        observeOrders()
    }

    override fun toolbarTitle(): String {
        return title;
    }

    override fun shouldPopBackStack(): Boolean {
        // Reports false to the ToolbarTitleProvider caller.
        return false;
    }

    override fun onPause() {
        ordersResults?.removeAllChangeListeners()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = OrderAdapter(appActivity)

        // The adapter doubles as the DividerProvider, so the decoration asks it for the spacing
        // around each row.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).addItemDecoration(DividerItemDecoration(adapter))
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).adapter = adapter
    }

    fun observeOrders() {
        // A new query is made on every resume. The previous results get
        // removeAllChangeListeners() first, the same call onPause makes.
        ordersResults?.removeAllChangeListeners()

        // findAllAsync returns at once. The listener fires when the query finishes and on each
        // later change to the matching purchases.
        val results = appActivity.dao.orderDao().query().findAllAsync()
        results.addChangeListener { realmResults: RealmResults<Purchase> ->
            onOrdersChanged(this, realmResults)
        }

        ordersResults = results
    }
}
