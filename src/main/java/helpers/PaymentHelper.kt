package helpers

import app.commerce.helpers.CartOrderHelper
import com.mirivia.app720.app.AppActivity

object PaymentHelper {
    /** A payment came back paid: the order is thanked for. */
    fun onPaymentSuccess(activity: AppActivity) {
        CartOrderHelper.showOrderThanksDialog(activity)
    }
}
