/*
 * Realm model holding one app's downloaded settings: name, languages, colours, styles, feature
 * switches, contact address and shop options, plus timestamps of the last content update. Every
 * property has a default, so Realm can build it with no arguments. The same defaults apply before
 * any settings arrive. The companion holds the accepted style values and a shared all-defaults
 * instance.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/**
 * The Realm "AppPreferences": the downloaded app's settings (name, colours, styles, enabled
 * features, contact and shop settings) and the time of its last content update.
 */
open class AppEnvironment(
    var id: Long = 0,
    var appId: Long = 0,
    var title: String = "",
    var keyManual: String = "",
    var languages: RealmList<String> = RealmList(),
    var primaryColor: String = "#1565C0",
    var notificationColor: String = "#1565C0",
    var toolbarStyle: String = STYLE_DARK,
    var categoriesStyle: String = defaultCategoriesStyle(),
    var headerStyle: String = defaultHeaderStyle(),
    var widgetAgendaActive: Boolean = false,
    var agendaGroup: String = "month",
    var defaultImageKey: String = "",
    var defaultImageUrl: String = "",
    var phone: String? = null,
    var showCart: Boolean = false,
    var showCall: Boolean = false,
    var showSearch: Boolean = true,
    var showQrCode: Boolean = false,
    var showMessages: Boolean = true,
    var showFavorites: Boolean = true,
    var showSheetsAgenda: Boolean = true,
    var surveyEnabled: Boolean = false,
    var isFavoriteEnabled: Boolean = true,
    var isLoginEnabled: Boolean = false,
    var loginRequired: Boolean = false,
    var userMode: String = "email",
    var layoutType: String = "default",
    var userConnectionRequired: Boolean = false,
    var userConnectionDomains: RealmList<String> = RealmList(),
    var paymentsCatalogMode: Boolean = false,
    var paymentsCatalogModeNotice: String? = null,
    var autoTranslation: Boolean = false,
    var cutOffTime: Int = 0,
    var timestamp: Long = 0,
    var lastUpdateTimeInSeconds: Long = 0,
    var selectedDate: Date? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var locationShown: Boolean = false,
    var street: String = "",
    var number: String = "",
    var box: String = "",
    var city: String = "",
    var hadesComId: String? = null,
    var imioDirectoryThemeKey: String? = null,
    var imioDirectoryTypeKey: String? = null,
    var imioDirectoryOrganizationTypeKey: String? = null,
    var searchSortType: String? = null
) : RealmObject() {
    // The style constants are plain vals, not const; compare by value.
    companion object {
        val STYLE_LIGHT = "light"
        /**
         * Also the default toolbarStyle.
         */
        val STYLE_DARK = "dark"

        /** The settings an app has before its own are downloaded. */
        val DEFAULT = AppEnvironment()

        /**
         * A function so the constructor default and other callers share one value.
         */
        fun defaultCategoriesStyle() = "grid"

        /**
         * Same pattern as defaultCategoriesStyle, for headerStyle.
         */
        fun defaultHeaderStyle() = "image"
    }
}
