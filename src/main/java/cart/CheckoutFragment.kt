/*
 * onViewCreated fills the names from the stored user and sets the country spinner to the device
 * country. It adds one radio button per stored shipping option and recomputes the total whenever
 * the choice changes. Both buttons call submit, which builds the order items as JSON, reads every
 * form field and sends them with the app id, the language and both totals. The status in the
 * response then picks between the thanks dialog and a failure toast.
 */
package cart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.commerce.helpers.CartOrderHelper
import app.commerce.helpers.CountryNames
import app.commerce.helpers.PriceFormatter
import app.model.CartItem
import app.model.ShippingOption
import app.navigation.SheetNavigator
import app.remote.api.App360Client
import app.search.SearchRepository
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import extensions.CartItemLists
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Checkout: delivery address, shipping option and note. The order goes to order/pay (paid in the
 * app) or order/removal (paid at pick-up); once the backend accepts it the thanks dialog clears the
 * cart.
 */
class CheckoutFragment : Fragment() {
    /**
     * Set in onCreate; every later method relies on it being initialised.
     */
    private lateinit var activity: AppActivity
    private var shippingOptions: List<ShippingOption> = emptyList()
    /**
     * Country codes in the same order as the spinner's names, so a spinner position maps back to
     * its code.
     */
    private var countryCodes: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_checkout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.dao.userDao().query().findFirst()?.let { user ->
            view.findViewById<EditText>(R.id.editTextFirstName).setText(user.firstName)
            view.findViewById<EditText>(R.id.editTextLastName).setText(user.lastName)
        }

        val countries = CountryNames.getCountryNames()
        countryCodes = countries.keys.toList()
        view.findViewById<Spinner>(R.id.spinnerCountry).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, countries.values.toList())
            // indexOf returns -1 when the device country is not in the map, so the coercion
            // selects the first country instead.
            setSelection(countryCodes.indexOf(Locale.getDefault().country).coerceAtLeast(0))
        }

        shippingOptions = activity.dao.realm.where(ShippingOption::class.java).findAll().toList()
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroupShipping)
        shippingOptions.forEachIndexed { index, option ->
            radioGroup.addView(RadioButton(activity).apply {
                id = View.generateViewId()
                // The tag keeps the option's index in shippingOptions, since generated ids say
                // nothing about order; selectedShipping reads it back.
                tag = index
                text = option.title
            })
        }
        radioGroup.setOnCheckedChangeListener { _, _ -> updateTotal() }
        // Checking the first button fires the listener above. With no options nothing is checked,
        // and the explicit updateTotal below still shows a total without shipping.
        if (radioGroup.childCount > 0) radioGroup.check(radioGroup.getChildAt(0).id)
        updateTotal()

        view.findViewById<Button>(R.id.buttonPay).setOnClickListener { submit(true) }
        view.findViewById<Button>(R.id.buttonPayRemoval).setOnClickListener { submit(false) }
    }

    override fun onResume() {
        super.onResume()
        activity.findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.checkout)
    }

    private fun cartItems(): List<CartItem> = CartItemLists.toItemList(activity.dao.cartDao().items().findAll())

    private fun selectedShipping(): ShippingOption? {
        val radioGroup = requireView().findViewById<RadioGroup>(R.id.radioGroupShipping)
        // checkedRadioButtonId is -1 when nothing is checked, so the lookup finds no view and the
        // method returns null.
        val index = radioGroup.findViewById<View>(radioGroup.checkedRadioButtonId)?.tag as? Int ?: return null
        return shippingOptions[index]
    }

    /**
     * With a shipping option, the total includes shipping and tax. Otherwise it asks for the cart
     * total with shipping passed as null.
     */
    private fun total(items: List<CartItem>): Float =
        selectedShipping()?.let { CartOrderHelper.cartTotalWithShippingAndTax(items, it, true) }
            ?: CartOrderHelper.cartTotalWithShipping(items, null)

    private fun updateTotal() {
        requireView().findViewById<TextView>(R.id.textViewCheckoutTotal).text =
            PriceFormatter.formatPrice(activity, total(cartItems()).toDouble())
    }

    /**
     * Reads a trimmed form field from the current view; requireView throws once the view is gone.
     */
    private fun text(id: Int) = requireView().findViewById<EditText>(id).text.toString().trim()

    private fun submit(isPaid: Boolean) {
        val items = cartItems()
        // An empty cart sends nothing and shows no message.
        if (items.isEmpty()) return
        val user = activity.dao.userDao().query().findFirst()
        // Without a stored user the login screen opens instead, and the order is not sent.
        if (user == null) {
            SheetNavigator.showLogin(activity)
            return
        }
        val itemsJson = JSONArray()
        for (item in items) {
            itemsJson.put(JSONObject().apply {
                put("sheet_id", item.sheetId)
                put("quantity", item.quantity)
                // Each option is sent by its own id.
                put("options", JSONArray(item.cartItemVariationOptions.map { it.id }))
            })
        }
        val prefs = activity.getAppPreferences()
        // The app record's language is used when present, otherwise the device language.
        val lang = SearchRepository.findAppById(activity.dao.realm, prefs.appId).findFirst()?.language
            ?: Locale.getDefault().language
        // A spinner position with no matching code, such as -1 for no selection, sends an empty
        // country.
        val country = countryCodes.getOrNull(requireView().findViewById<Spinner>(R.id.spinnerCountry).selectedItemPosition).orEmpty()
        // The cart total goes as the subtotal, and total(items), which reads the currently checked
        // shipping option, goes as the grand total.
        App360Client.submitOrder(
            prefs.appId.toString(), lang, user.id.toString(), isPaid, selectedShipping()?.id?.toString().orEmpty(),
            itemsJson.toString(), text(R.id.editTextNote), CartOrderHelper.cartTotal(items).toString(), total(items).toString(),
            text(R.id.editTextStreet), text(R.id.editTextStreet2), text(R.id.editTextZipCode), text(R.id.editTextCity),
            country, text(R.id.editTextFirstName), text(R.id.editTextLastName), text(R.id.editTextPhone),
            Locale.getDefault().toString()
        ).responseString { _, _, result ->
            val status = result.component1()?.let {
                // A failed request, or a body without a JSON "response" object, leaves the status
                // null, which the check below treats as a failure.
                try {
                    JSONObject(it).getJSONObject("response").optString("status")
                } catch (e: Exception) {
                    null
                }
            }
            // The response can arrive after the fragment has left its activity, and then nothing
            // is shown.
            if (!isAdded) return@responseString
            if (status == "ok") {
                CartOrderHelper.showOrderThanksDialog(activity)
            } else {
                Toast.makeText(activity, R.string.checkout_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val TAG = "CheckoutFragment"
    }
}
