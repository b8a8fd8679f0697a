/*
 * Shows one product sheet, either as a bottom-sheet dialog or as a back-stack screen, where the
 * user picks one option per variation type and a quantity, sees the total price and adds the item
 * to the cart. onCreate reads the product id and display mode, and onStart watches the whole sheet
 * table; each table change re-queries this sheet asynchronously, and that query's listener either
 * rebinds the view or closes the sheet. bindSheet rebuilds one row per variation type and fills
 * selectedOptions and optionViews with the same keys. Choices return through
 * updateOptionSelection, which restyles the row and calls updateTotalPrice, and updateTotalPrice
 * rewires the basket button from the current state. onStop removes every listener that onStart set
 * up.
 */
package app.sheet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.commerce.helpers.CartOrderHelper
import app.commerce.helpers.PriceFormatter
import app.commerce.helpers.ViewStyler
import app.model.Sheet
import app.search.SheetAvailability
import com.mirivia.app720.app.AppActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lesscouts.janu.R
import io.realm.RealmResults
import androidx.collection.LongSparseArray
import utils.Dimens
import util.ListFormatter
import app.views.TextBinder

class ProductSheetFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreate from the host activity, so any use before onCreate throws because the
     * property is lateinit.
     */
    private lateinit var activity: AppActivity
    /**
     * Decides both how the sheet closes (dismiss or pop the back stack) and which fragment manager
     * hosts the variation picker.
     */
    private var openAsDialog = false
    /**
     * Starts at 0 and is set to 1 by bindSheet; while it stays 0, updateTotalPrice shows a zero
     * total and blocks the basket.
     */
    private var quantity = 0
    /**
     * Both Realm handles are kept so that re-observation and onStop can remove their change
     * listeners.
     */
    private var sheetsResults: RealmResults<Sheet>? = null
    private var sheet: Sheet? = null
    private var productId = ""

    /**
     * Keyed by variation type identifier; the value is the chosen option id, or null while that
     * type is still unchosen. Any null entry blocks the basket.
     */
    private val selectedOptions = LongSparseArray<Long?>()
    /**
     * Holds the inflated row for each variation type, with the same keys as selectedOptions, so a
     * later selection can restyle the right row.
     */
    private val optionViews = LongSparseArray<LinearLayout>()

    /**
     * Re-reads the sheet synchronously by productId and returns without changes if it no longer
     * exists. The `!!` throws if typeId is not one of the types bound by the last bindSheet.
     */
    fun updateOptionSelection(typeId: Long, optionId: Long, variationOptionTitle: String) {
        val sheet = activity.dao.sheetDao().queryById(productId).findFirst() ?: return

        selectedOptions.put(typeId, optionId)

        val linearLayout = optionViews.get(typeId)!!

        // The chosen row is restyled with the green action color, replacing the dark gray it got
        // in bindSheet, so chosen and unchosen types look different.
        val colorFlat = ContextCompat.getColor(activity, R.color.action_button_green)

        val cornerRadii = ViewStyler.buildCornerRadii(
            startRounded = true,
            endRounded = true,
            radius = Dimens.dpToPx(activity, 5f)
        )
        ViewStyler.applyRippleBackground(
            view = linearLayout,
            color = colorFlat,
            forceWhiteBGColor = true,
            cornerRadius = cornerRadii,
            strokeWidth = Dimens.dpToPx(activity, 1f).toInt()
        )

        (linearLayout
            .findViewById<View>(R.id.textViewVariationValue) as TextView)
            .setText(variationOptionTitle)

        val labelTextView = linearLayout
            .findViewById<View>(R.id.textViewVariationLabel) as TextView

        val drawable = ContextCompat.getDrawable(activity, R.drawable.ic_variation)!!
            .apply {
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorFlat, BlendModeCompat.SRC_ATOP)
            }
        labelTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

        // A new option can change the unit price, so the total and the basket button's captured
        // state are rebuilt.
        updateTotalPrice(sheet)
    }

    /**
     * Runs on every sheet change delivered by the Realm listener and after each add to basket. It
     * resets quantity and all choices each time, so any database update discards what the user
     * picked.
     */
    private fun bindSheet(sheet: Sheet) {
        requireView().findViewById<TextView>(R.id.textViewTitle).text = sheet.title

        TextBinder.bind(
            textView = requireView()
                .findViewById(R.id.textViewRefProduct),
            text = sheet.referenceText
                .takeIf { it.isNotEmpty() }
                ?.let { ref ->
                    activity.getString(R.string.sheet_ref_label_start, ref)
                }
        )

        quantity = 1
        requireView().findViewById<TextView>(R.id.textViewQuantity).text = quantity.toString()

        // Clearing the maps and rows first keeps a rebind from stacking duplicate rows or keeping
        // stale keys.
        selectedOptions.clear()
        optionViews.clear()

        requireView().findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons).removeAllViews()

        for (variationType in sheet.variationTypes) {
            // Inflated against the container for its layout params but not attached, because the
            // row is added explicitly once it is set up.
            val linearLayout = layoutInflater.inflate(
                R.layout.template_sheet_declinaison,
                requireView().findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons),
                false
            ) as LinearLayout

            val colorFlat = ContextCompat.getColor(activity, R.color.beauty_dark_gray)

            val cornerRadii = ViewStyler.buildCornerRadii(
                startRounded = true,
                endRounded = true,
                radius = Dimens.dpToPx(activity, 5f)
            )
            ViewStyler.applyRippleBackground(
                view = linearLayout,
                color = colorFlat,
                forceWhiteBGColor = true,
                cornerRadius = cornerRadii,
                strokeWidth = Dimens.dpToPx(activity, 1f).toInt()
            )

            linearLayout.setOnClickListener {
                // Plays a 100 ms bounce on the row, then opens the picker for this row's type.
                YoYo.with(Techniques.BounceIn).duration(100L).playOn(linearLayout)

                showVariationTypeDialog(
                    activity,
                    variationType.identifier
                )
            }

            linearLayout
                .findViewById<TextView>(R.id.textViewVariationLabel).text = variationType.option?.name

            // Every type starts unchosen, so the basket stays blocked until each type has an
            // option.
            selectedOptions.put(variationType.identifier, null)
            optionViews.put(variationType.identifier, linearLayout)

            requireView().findViewById<LinearLayout>(R.id.linearLayoutDeclinaisons).addView(linearLayout)
        }

        // These listeners capture this bind's sheet; the next bind replaces them.
        requireView().findViewById<ImageView>(R.id.imageViewQuantityPlus).setOnClickListener {
            quantity++
            requireView().findViewById<TextView>(R.id.textViewQuantity)?.text = quantity.toString()
            updateTotalPrice(sheet)
        }

        requireView().findViewById<ImageView>(R.id.imageViewQuantityMinus).setOnClickListener {
            // The quantity never drops below 1 through this button.
            if (quantity > 1) {
                quantity--
                requireView().findViewById<TextView>(R.id.textViewQuantity)?.text = quantity.toString()
                updateTotalPrice(sheet)
            }
        }

        updateTotalPrice(sheet)
    }

    /**
     * Passed to ListFormatter so that type names are joined without any change to their text.
     */
    private object TextIdentity : (String) -> String {
        override fun invoke(text: String): String = text
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The result of super is ignored; the layout is always inflated here.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val drawable = ContextCompat.getDrawable(activity, R.drawable.ic_variation)!!
            .apply {
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(activity, R.color.beauty_green),
                    BlendModeCompat.SRC_ATOP
                )
            }

        val colorFlat = ContextCompat.getColor(activity, R.color.action_button_green)

        val cornerRadii = ViewStyler.buildCornerRadii(
            startRounded = true,
            endRounded = true,
            radius = Dimens.dpToPx(activity, 5f)
        )
        // Styles the add-to-basket button with rounded corners and a 1 dp stroke, without forcing
        // a white background.
        ViewStyler.applyRippleBackground(
            view = requireView().findViewById<Button>(R.id.buttonActionAddBasket),
            color = colorFlat,
            forceWhiteBGColor = false,
            cornerRadius = cornerRadii,
            strokeWidth = Dimens.dpToPx(activity, 1f).toInt()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK answer to the variation request is handled. Missing extras default to
        // 0, and a 0 type id or option id is skipped.
        if (requestCode == REQUEST_CODE_VARIATION && resultCode == Activity.RESULT_OK) {
            data?.let {
                val targetVariationTypeId = it.getLongExtra(TARGET_VARIATION_TYPE_ID_KEY, 0L)
                val targetOptionId = it.getLongExtra(TARGET_VARIATION_OPTION_ID_KEY, 0L)
                val targetOptionTitle = it.getStringExtra(TARGET_VARIATION_OPTION_TITLE_KEY).orEmpty()
                if (targetOptionId != 0L && targetVariationTypeId != 0L) {
                    updateOptionSelection(targetVariationTypeId, targetOptionId, targetOptionTitle)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Saved state takes precedence over the arguments, since both use the same keys; if both
        // are missing, the `!!` throws.
        val bundle = (savedInstanceState ?: arguments)!!
        productId = bundle.getString(SHEET_PRODUCT_ID_KEY)!!
        openAsDialog = bundle.getBoolean(OPEN_AS_DIALOG_KEY)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SHEET_PRODUCT_ID_KEY, productId)
        outState.putBoolean(OPEN_AS_DIALOG_KEY, openAsDialog)
    }

    /**
     * Listeners are registered here and removed in onStop, so updates arrive only while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        observeSheets()
    }

    override fun onStop() {
        sheetsResults?.removeAllChangeListeners()
        sheet?.removeAllChangeListeners()
        super.onStop()
    }

    fun showVariationTypeDialog(activity: AppActivity, typeId: Long) {
        // As a dialog, the picker is shown on the activity's manager; otherwise it goes on the
        // parent's child manager. If that manager is null, nothing opens.
        val fm = if (openAsDialog) activity.supportFragmentManager else parentFragment?.childFragmentManager
        fm?.let {
            // The picker receives the product id, the variation type id and this fragment.
            VariationTypeSheetFragment.newInstance(productId, typeId, this)
                .show(it, "SheetVariationType")
        }
    }

    // Only a valid product sheet is shown; otherwise the sheet is closed.
    private fun updateSheet(sheet: Sheet) {
        // A sheet that was deleted or invalidated, is unavailable, or is not of product type
        // closes the screen instead of being shown.
        if (sheet.isValid && SheetAvailability.isAvailable(sheet) && sheet.type == Sheet.productType) {
            bindSheet(sheet)
        } else {
            if (openAsDialog) {
                dismiss()
            } else {
                activity.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Drops the previous sheet's listener before starting a new asynchronous lookup. The listener
     * fires once the result loads and again on each later change.
     */
    fun observeSheet() {
        sheet?.removeAllChangeListeners()
        sheet = activity.dao.sheetDao().queryById(productId).findFirstAsync().apply {
            this.addChangeListener<Sheet> { sheet, _ -> updateSheet(sheet) }
        }
    }

    /**
     * Clears both listener levels before observing again, so calling this repeatedly never leaves
     * duplicate listeners.
     */
    fun observeSheets() {
        sheetsResults?.removeAllChangeListeners()
        sheet?.removeAllChangeListeners()
        // Any change in the sheet table triggers a new query for this sheet.
        sheetsResults = activity.dao.sheetDao().query().findAllAsync().also {
            it.addChangeListener { _, _ ->
                observeSheet()
            }
        }
    }

    /**
     * Sums the base price and each chosen option's price, then multiplies by quantity. For
     * example, a price of 10 plus one option at 2.5 with quantity 3 gives 12.5 × 3 = 37.5. A
     * missing base price counts as 0. Unchosen types add nothing but block the basket, so a
     * partial total is still shown.
     */
    fun updateTotalPrice(sheet: Sheet) {
        var unitPrice = sheet.price ?: 0f
        var total = 0f
        var canAddToBasket = true
        val variationOptionsId = mutableListOf<Long>()
        if (quantity > 0) {
            // Each selected option adds its price to the base price; a missing choice blocks the basket
            for (i in 0 until selectedOptions.size()) {
                val typeId = selectedOptions.keyAt(i)
                val selectedOptionId = selectedOptions.valueAt(i)
                if (selectedOptionId == null) {
                    canAddToBasket = false
                } else {
                    // `first` throws if the sheet no longer contains this type or option id.
                    val variationType = sheet.variationTypes.first { it.identifier == typeId }
                    val selectedOption = variationType.options.first { it.identifier == selectedOptionId }
                    unitPrice += selectedOption.price
                    variationOptionsId += selectedOptionId
                }
            }
            total = quantity * unitPrice
        } else {
            canAddToBasket = false
        }
        // The listener is replaced on each call and captures this call's canAddToBasket and
        // variationOptionsId. Every change to quantity or options calls this again, which keeps
        // the button in step with the screen.
        requireView().findViewById<Button>(R.id.buttonActionAddBasket).setOnClickListener {
            if (canAddToBasket) {
                // Captured before bindSheet below resets quantity to 1, so the confirmation
                // callback reports the quantity that was actually added.
                val finalQuantity = quantity
                CartOrderHelper.saveCartItem(
                    activity.dao,
                    productId,
                    finalQuantity,
                    variationOptionsId,
                    {
                        // Finds the saved cart line by product and option ids so the confirmation
                        // dialog can show it.
                        activity.dao.cartDao().findItem(productId, variationOptionsId).findFirst()?.let { cartItem ->
                            CartOrderHelper.showAddedToCartDialog(activity, cartItem, finalQuantity)
                        }
                    },
                    null
                )

                if (openAsDialog) {
                    dismiss()
                }

                // Rebinding resets the quantity to 1 and clears every choice after an add.
                bindSheet(sheet)
            } else {
                // Collects the display names of types that are still unchosen; the `!!` throws if
                // a type has no option or name.
                val unchosenTypes = mutableListOf<String>()
                for (type in sheet.variationTypes) {
                    if (selectedOptions.get(type.identifier) == null) {
                        unchosenTypes.add(type.option!!.name!!)
                    }
                }

                // The plural form follows the count of unchosen types, and the message lists their
                // names.
                MaterialDialog.Builder(activity)
                    .title(
                        getString(
                            R.string.dialog_product_missing_options_title
                        )
                    )
                    .content(
                        activity.resources.getQuantityString(
                            R.plurals.dialog_product_missing_options_content,
                            unchosenTypes.size,
                            ListFormatter.format(
                                unchosenTypes,
                                activity,
                                true,
                                TextIdentity
                            )
                        )
                    )
                    .cancelable(true)
                    .positiveText(requireContext().getString(android.R.string.ok))
                    .show()
            }
        }
        // Shows 0 when quantity is 0; otherwise it shows the total computed above.
        requireView().findViewById<TextView>(R.id.textViewTotalPrice)?.text = PriceFormatter.formatPrice(activity, total.toDouble(), false)
    }

    companion object {

        /**
         * The same keys are used for the arguments and the saved state, which lets onCreate read
         * from either.
         */
        private val SHEET_PRODUCT_ID_KEY = "sheet_product_id"
        private val OPEN_AS_DIALOG_KEY = "openAsDialog"
        /**
         * Request code that onActivityResult checks before reading the variation extras.
         */
        private val REQUEST_CODE_VARIATION = 888

        private val TARGET_VARIATION_TYPE_ID_KEY = "target_variation_type_id"
        private val TARGET_VARIATION_OPTION_ID_KEY = "target_variation_option_id"
        private val TARGET_VARIATION_OPTION_TITLE_KEY = "target_variation_option_title"

        /**
         * Puts the product id and display mode into the arguments, which onCreate requires.
         */
        fun newInstance(
            sheetProductId: String,
            openAsDialog: Boolean
        ): ProductSheetFragment {
            val frag = ProductSheetFragment()
            val arguments = Bundle()
            arguments.putString(SHEET_PRODUCT_ID_KEY, sheetProductId)
            arguments.putBoolean(OPEN_AS_DIALOG_KEY, openAsDialog)
            frag.setArguments(arguments)

            return frag
        }

        /**
         * These getters expose the private keys and request code, so that other code can build the
         * result Intent that onActivityResult reads.
         */
        fun getVariationOptionIdKey(): String = TARGET_VARIATION_OPTION_ID_KEY

        fun getVariationOptionTitleKey(): String = TARGET_VARIATION_OPTION_TITLE_KEY

        fun getVariationTypeIdKey(): String = TARGET_VARIATION_TYPE_ID_KEY

        fun getRequestCode(): Int = REQUEST_CODE_VARIATION
    }
}
