/*
 * Builds POST requests for a backend's user account, app catalogue, order, form, survey and
 * statistics endpoints, and returns each as a Fuel Request for the caller to run. Every method is
 * a stateless factory: it puts form parameters into a list, hands them to Fuel.post or
 * Fuel.upload, and returns the result. Most parameter lists end with a fixed app_version. Several
 * add the device language, read from Locale.getDefault() when the request is built. All calls
 * except the three that carry a password pass through logRequest, so the full request is written
 * to the debug log before it returns.
 */
package app.remote.api

import android.os.Build
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import timber.log.Timber
import java.util.Locale

object App360Client {
    /**
     * Only logRequest reads this tag, so every logged request appears under one Timber tag.
     */
    private const val LOG_TAG = "BackendRequest"

    /**
     * The parameters are just the email and the fixed app version; reading the answer from the
     * response is left to the caller.
     */
    fun checkEmailAvailability(email: String): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/availability",
                listOf(
                    "email" to email,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    // Not logged: the request carries the password.
    fun changePassword(
        email: String,
        newPassword: String,
        verificationCode: String,
        appId: String,
    ): Request =
        Fuel.post(
            "https://www.backend.example/api/user/change_password",
            listOf(
                "email" to email,
                "password" to newPassword,
                "verification_code" to verificationCode,
                "device_language" to Locale.getDefault().language,
                "app_id" to appId,
                "app_version" to "5.18.8",
            ),
        )

    /**
     * The update time arrives already formatted as a string and is sent unchanged under the key
     * "update", alongside the machine name.
     */
    fun checkForUpdate(
        appId: String,
        updateTimeInSeconds: String,
        machineName: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/update",
                listOf(
                    "app_id" to appId,
                    "update" to updateTimeInSeconds,
                    "machine_name" to machineName,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * Unlike most calls, this sends only user_id, with no app_id or app_version.
     */
    fun deleteUser(userId: String): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/delete",
                listOf(
                    "user_id" to userId,
                ),
            ),
        )

    /**
     * This posts to the same URL as fetchAppList, but it pins "update" to "0" and scopes the call
     * with app_id.
     */
    fun fetchApps(appId: String): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/apps",
                listOf(
                    "update" to "0",
                    "app_id" to appId,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * This differs from fetchApps: the caller supplies the update time and no app_id is sent, so
     * the same URL gets a different parameter set.
     */
    fun fetchAppList(updateTimeInSeconds: String): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/apps",
                listOf(
                    "update" to updateTimeInSeconds,
                    "platform" to "",
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * The optional parameters are appended after the fixed ones, so the order of the list is fixed
     * parameters, then user_id and order_history, then external_db.
     */
    fun fetchAppDetails(
        appId: String,
        updateTimeInSeconds: String,
        lang: String,
        width: String,
        userId: String?,
        history: Boolean,
        externalDb: String?,
        installDate: String,
    ): Request {
        // An ArrayList is used rather than listOf because the optional parameters are added to it
        // in place below.
        val params =
            arrayListOf(
                "app_id" to appId,
                "update" to updateTimeInSeconds,
                "lang" to lang,
                "width" to width,
                "support_products" to "1",
                "support_html" to "1",
                "support_multifencing" to "1",
                "support_schedules" to "1",
                "support_placenames" to "1",
                "support_html_messages" to "1",
                "support_multidates" to "1",
                "support_logs" to "1",
                "install_date" to installDate,
                "app_version" to "5.18.8",
            )

        // Order history is only requested for a known user.
        userId?.let {
            // user_id is sent whenever userId is non-null, even if history is false.
            params.add("user_id" to it)
            // The history flag is read only inside the non-null branch. For example, userId = null
            // with history = true sends neither user_id nor order_history, while userId = "7" with
            // history = true sends both.
            if (history) {
                params.add("order_history" to "1")
            }
        }

        // Only a null externalDb is skipped. An empty string is still sent as external_db.
        externalDb?.let {
            params.add("external_db" to it)
        }

        // The mutable list is passed as the parameter list, and the request is logged like the
        // other non-password calls.
        return logRequest(
            Fuel.post(
                "https://www.backend.example/api/app",
                params,
            ),
        )
    }

    /**
     * The user is identified under the key "id" here, while deleteUser and requestUserData use
     * "user_id".
     */
    fun getUserData(
        userId: String,
        appId: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/data",
                listOf(
                    "id" to userId,
                    "device_language" to Locale.getDefault().language,
                    "app_id" to appId,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * This call logs in by id with no password in its parameters, and unlike login it goes through
     * logRequest.
     */
    fun loginWithId(
        id: String,
        appId: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/login_with_id",
                listOf(
                    "id" to id,
                    "device_language" to Locale.getDefault().language,
                    "app_id" to appId,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    // Not logged: the request carries the password.
    fun login(
        email: String,
        password: String,
        appId: String,
    ): Request =
        Fuel.post(
            "https://www.backend.example/api/user/login",
            listOf(
                "email" to email,
                "password" to password,
                "device_language" to Locale.getDefault().language,
                "app_id" to appId,
                "app_version" to "5.18.8",
            ),
        )

    /**
     * Two languages are sent: content_language comes from the caller, and device_language comes
     * from the default locale at the moment of the call.
     */
    fun recoverPassword(
        email: String,
        contentLanguage: String,
        appId: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/recover",
                listOf(
                    "email" to email,
                    "content_language" to contentLanguage,
                    "device_language" to Locale.getDefault().language,
                    "app_id" to appId,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    // Not logged: the request carries the password.
    fun register(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        appId: String,
        contentLanguage: String,
    ): Request =
        Fuel.post(
            "https://www.backend.example/api/user/register",
            listOf(
                "email" to email,
                "password" to password,
                "lastname" to lastName,
                "firstname" to firstName,
                "content_language" to contentLanguage,
                "device_language" to Locale.getDefault().language,
                "app_id" to appId,
                "app_version" to "5.18.8",
            ),
        )

    /**
     * Here the default locale's language goes under the key "language", not "device_language" as
     * in the other user calls.
     */
    fun requestUserData(
        userId: String,
        email: String,
        appId: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/user/request_data",
                listOf(
                    "user_id" to userId,
                    "email" to email,
                    "app_id" to appId,
                    "language" to Locale.getDefault().language,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * Unlike the other calls, this builds the request with Fuel.upload and an explicit POST. The
     * files are spread as varargs into add, and add's result is what gets logged. An empty files list
     * adds no extra arguments.
     */
    fun uploadForm(
        fields: List<Pair<String, String>>,
        files: List<DataPart>,
    ): Request {
        // fields become the form parameters of the upload request, and the files are attached in
        // the next step.
        val request =
            Fuel.upload(
                "https://www.backend.example/api/form",
                Method.POST,
                fields,
            )
        return logRequest(request.add(*files.toTypedArray()))
    }

    /**
     * isPaid drives two values together: the endpoint path and payment_type. For example, isPaid =
     * true posts to order/pay with payment_type "in_app", and isPaid = false posts to
     * order/removal with payment_type "removal". Amounts and items are already-formatted strings
     * and are sent unchanged.
     */
    fun submitOrder(
        appId: String,
        lang: String,
        userId: String,
        isPaid: Boolean,
        shippingId: String,
        items: String,
        note: String,
        cartTotal: String,
        total: String,
        street: String,
        street2: String,
        zipCode: String,
        city: String,
        country: String,
        firstName: String,
        lastName: String,
        phoneNumber: String,
        locale: String,
    ): Request =
        logRequest(
            Fuel.post(
                if (isPaid) {
                    "https://www.backend.example/api/order/pay"
                } else {
                    "https://www.backend.example/api/order/removal"
                },
                listOf(
                    "platform" to "",
                    "app_version" to "5.18.8",
                    "app_id" to appId,
                    "lang" to lang,
                    "user_id" to userId,
                    "shipping_id" to shippingId,
                    "note" to note,
                    "cart_total" to cartTotal,
                    "total" to total,
                    "payment_type" to if (isPaid) "in_app" else "removal",
                    "address" to street,
                    "address2" to street2,
                    "zipcode" to zipCode,
                    "city" to city,
                    "country" to country,
                    "firstname" to firstName,
                    "lastname" to lastName,
                    "phone" to phoneNumber,
                    "items" to items,
                    "locale" to locale,
                ),
            ),
        )

    /**
     * Like deleteUser, this sends no app_version. items is a caller-built string posted as one
     * field together with the app, user and uuid.
     */
    fun uploadSurveyResults(
        appId: String,
        uuid: String,
        userId: String,
        items: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/surveys/results",
                listOf(
                    "app_id" to appId,
                    "user_id" to userId,
                    "uuid" to uuid,
                    "items" to items,
                ),
            ),
        )

    /**
     * The device model and OS release are read from android.os.Build at call time and sent with a
     * fixed platform value of "android", next to the caller's dpi and language.
     */
    fun uploadStats(
        appId: String,
        uuid: String,
        dpi: String,
        lang: String,
        userId: String,
        items: String,
    ): Request =
        logRequest(
            Fuel.post(
                "https://www.backend.example/api/stats/results",
                listOf(
                    "app_id" to appId,
                    "user_id" to userId,
                    "uuid" to uuid,
                    "dpi" to dpi,
                    "lang" to lang,
                    "items" to items,
                    "model" to Build.MODEL,
                    "platform" to "android",
                    "platform_version" to Build.VERSION.RELEASE,
                    "app_version" to "5.18.8",
                ),
            ),
        )

    /**
     * Hands the request's full string form to Timber under LOG_TAG and returns the same request
     * unchanged, so any request expression can be wrapped. The password-bearing calls skip it for
     * that reason.
     */
    private fun logRequest(request: Request): Request {
        // This logs at debug level, and Timber drops the message when no tree is planted.
        Timber.tag(LOG_TAG).d(request.toString())
        return request
    }
}
