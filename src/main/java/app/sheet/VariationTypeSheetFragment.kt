/*
 * A dialog lets the user pick an option for one variation type of a product sheet, watching the
 * sheet in Realm while the fragment is started. onStart queries all sheets asynchronously, and
 * each change to those results re-queries this sheet by product id and listens to it. Each sheet
 * change then either dismisses the dialog or fills the title and the options adapter. Picking an
 * option puts the type id, option id and title in an Intent, passes it to the target fragment's
 * onActivityResult, and dismisses. The product id and type id come from the arguments or from
 * saved state.
 */
package app.sheet

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.dividers.DividerItemDecoration
import app.model.Sheet
import app.model.SheetVariationType
import app.search.SheetAvailability
import app.theme.ThemeColorResolver
import app.views.TextBinder
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

class VariationTypeSheetFragment : DialogFragment() {

    /**
     * This is assigned in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity

    /**
     * This and sheetsResults are kept so that onStop and resubscribing can remove their listeners.
     */
    private var observedSheet: Sheet? = null
    private var sheetsResults: RealmResults<Sheet>? = null

    private var sheetProductId = ""
    var variationTypeId: Long = 0
        private set
    private var themeColor = 0

    /**
     * The adapter is lazy so it is built only after activity is assigned in onCreate;
     * onViewCreated and the callback share this one instance.
     */
    val optionsAdapter by lazy {
        SheetVariationAdapter(activity) { optionId, optionTitle ->
            targetFragment?.let { receiver ->
                val data = Intent().apply {
                    putExtra(ProductSheetFragment.getVariationTypeIdKey(), variationTypeId)
                    putExtra(ProductSheetFragment.getVariationOptionIdKey(), optionId)
                    putExtra(ProductSheetFragment.getVariationOptionTitleKey(), optionTitle)
                }
                receiver.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
        themeColor = ThemeColorResolver.primaryColor(activity.getAppPreferences())

        (savedInstanceState ?: arguments)!!.apply {
            sheetProductId = getString(productIdKey)!!
            variationTypeId = getLong(variationTypeIdKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_sheet_variation_type, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These are the same keys newInstance writes, so onCreate reads either bundle the same
        // way.
        outState.putString(productIdKey, sheetProductId)
        outState.putLong(variationTypeIdKey, variationTypeId)
    }

    override fun onStart() {
        super.onStart()

        subscribeResults()
    }

    override fun onStop() {
        // After stop, no listener can call handleSheet, which relies on requireView and dismiss.
        sheetsResults?.removeAllChangeListeners()
        observedSheet?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().apply {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = optionsAdapter
            findViewById<RecyclerView>(R.id.recyclerView)
                .addItemDecoration(DividerItemDecoration(optionsAdapter))
            findViewById<TextView>(R.id.textViewTitle).setBackgroundColor(themeColor)
        }
    }

    private fun handleSheet(sheet: Sheet) {
        // The dialog closes when the sheet isn't loaded yet, isn't available, or isn't a product
        // sheet.
        if (!sheet.isLoaded || !SheetAvailability.isAvailable(sheet) || sheet.type != Sheet.productType) {
            dismiss()
            return
        }

        // This takes the first type with a matching id and gives null if none matches.
        val variationType = sheet.variationTypes.find { it.identifier == variationTypeId }

        if (variationType == null || variationType.options.isEmpty()) {
            dismiss()
            return
        }

        bindTitle(variationType)
    }

    private fun bindTitle(variationType: SheetVariationType) {
        TextBinder.bind(requireView().findViewById<TextView>(R.id.textViewTitle),
            variationType.option?.label)

        // The adapter gets a Kotlin list built from the Realm options.
        optionsAdapter.setOptions(variationType.options.toList())
    }

    // Subscribers

    private fun subscribeSheet() {
        // Runs on every sheet results change. Removing the previous listener first keeps
        // listeners from piling up on the sheet.
        observedSheet?.removeAllChangeListeners()
        // findFirstAsync returns an object before the query finishes; the listener runs once it
        // loads, and handleSheet's isLoaded check covers objects that found nothing.
        val sheet = activity.dao
            .sheetDao()
            .queryById(sheetProductId)
            .findFirstAsync()
        sheet.addChangeListener(RealmObjectChangeListener<Sheet> { changedSheet, _ ->
            handleSheet(changedSheet)
        })
        observedSheet = sheet
    }

    private fun subscribeResults() {
        // Both listeners are removed first so that a restart doesn't stack a second pair.
        sheetsResults?.removeAllChangeListeners()
        observedSheet?.removeAllChangeListeners()

        sheetsResults = activity.dao.sheetDao().query().findAllAsync()
        // Every change to the results, including the first load, rebuilds the sheet subscription.
        sheetsResults?.addChangeListener { _, _ -> subscribeSheet() }
    }

    companion object {

        fun newInstance(
            sheetProductId: String,
            variationTypeId: Long,
            targetFragment: ProductSheetFragment
        ): VariationTypeSheetFragment {
            val fragment = VariationTypeSheetFragment()
            val bundle = Bundle()
            bundle.putString(productIdKey, sheetProductId)
            bundle.putLong(variationTypeIdKey, variationTypeId)
            // The result is sent to this target with ProductSheetFragment's request code.
            fragment.setTargetFragment(targetFragment, ProductSheetFragment.getRequestCode())
            fragment.arguments = bundle
            return fragment
        }

        /**
         * These keys are used for both the arguments and the saved state.
         */
        val productIdKey = "sheet_product_id"
        val variationTypeIdKey = "variation_type_id"
    }
}
