/*
 * Sets up the application process: lazily built spacing, divider and provider objects, the shared
 * preference manager, the default Realm configuration with its stepwise schema migration,
 * OneSignal push handling, and start-up cleanup of cached data and leftover files. onCreate runs
 * these in a fixed order. Preferences are created before Realm is configured because one migration
 * step writes a resync flag through them, and the Realm work runs only after the default
 * configuration is set. The migration moves a stored schema version forward one step at a time.
 * Each step reshapes classes and fills new fields through the small transform helpers in the
 * companion object.
 */
package app.base

import android.os.Environment
import com.mirivia.app720.asynctasks.AppUpdateTask
import com.lesscouts.janu.R
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import core.CoreApplication
import app.commerce.helpers.RealmHelper
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import app.model.AppEnvironment
import models.CacheRecord
import notifications.NotificationClickListener
import providers.ContextProvider
import providers.DataProvider
import providers.ResourceProvider
import providers.ServiceProvider
import setup.AppInitializer
import app.spacing.Spacing.FixedSpacing
import app.dividers.DividerProvider
import utils.FileUtils
import utils.SearchUtils

abstract class BaseApplication : CoreApplication() {

    /**
     * Assigned only in onCreate, so reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myPreferenceManager: PreferenceManager
    /**
     * Nullable slot for an AppUpdateTask; it starts as null and this class never assigns it.
     */
    var asyncTask: AppUpdateTask? = null

    // Fixed spacing -----------------------------------------------------------------------------//
    val startEndSpacing: FixedSpacing by lazy {
        // Resolved on first read, once resources are available; getDimension returns pixels as a
        // Float and toInt drops the fraction, so 16.8px becomes 16.
        FixedSpacing(resources.getDimension(R.dimen.common_space_start_end).toInt())
    }

    val gridSpacing: FixedSpacing by lazy {
        // Same conversion for the gap between grid items; it is computed once and reused by
        // spacingProvider.
        FixedSpacing(resources.getDimension(R.dimen.common_space_between_grid).toInt())
    }

    /** The spacing of the app's lists and strips: start/end spacing at the edges, grid spacing between items. */
    private val spacingProvider: DividerProvider by lazy {
        // The provider ignores item types: both edges get startEndSpacing and every gap between
        // two items gets gridSpacing, whatever itemType and nextItemType are.
        object : DividerProvider {
            override fun getStartDecoration(itemType: Int) = startEndSpacing
            override fun getEndDecoration(itemType: Int) = startEndSpacing
            override fun getSpanDecoration(itemType: Int, nextItemType: Int) = gridSpacing
        }
    }

    /**
     * Returns the same lazily created provider on every call, so all callers share one pair of
     * spacing objects.
     */
    fun getDecorationConfig(): DividerProvider = spacingProvider

    /**
     * Each provider receives this application, is built on first access and is then kept for the
     * life of the process.
     */
    val resourceProvider: ResourceProvider by lazy { ResourceProvider(this) }
    val dataProvider: DataProvider by lazy { DataProvider(this) }
    val serviceProvider: ServiceProvider by lazy { ServiceProvider(this) }
    val contextProvider: ContextProvider by lazy { ContextProvider(this) }
    // -------------------------------------------------------------------------------------------//
    companion object {
        private const val TAG = "Application"
        /**
         * File name given to RealmConfiguration; with a different name Realm would open a separate
         * file instead of migrating this one.
         */
        private const val DATABASE_NAME = "app360.realm"
        /**
         * Brings a dynamic Realm from oldVersion up to the schemaVersion set in onCreate. Each
         * block matches one version, applies its changes and increments oldVersionValue, so the
         * blocks chain within a single call. A file stored at version 33 runs the 33, 34 and 35
         * blocks in that order and skips every earlier one. The app parameter is read only by the
         * 3 to 4 step.
         */
        private fun migrateRealmSchema(app: BaseApplication, realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            // Local copy, because the parameter is read-only and each step must advance it for the
            // next block to match.
            var oldVersionValue = oldVersion
            val schema = realm.schema

            // Version 0 to 1 drops the deleted field from Message.
            if (oldVersionValue == 0L) {
                val schemaMessage = schema.get("Message")!!
                schemaMessage.removeField("deleted")
                oldVersionValue++
            }

            // Version 1 to 2 turns the Message primary key into a required String, and the order
            // matters. The new column is filled by setMessageTypeDefaults while the old id still
            // exists. The primary key is dropped before its field is removed, and the key is set
            // again only after the rename and setRequired. An old id of 42 becomes the string
            // "42".
            if (oldVersionValue == 1L) {
                val schemaMessage = schema.get("Message")!!
                schemaMessage.addField("id_new", String::class.java)
                    .addField("logType", String::class.java, FieldAttribute.REQUIRED)
                    .transform(::setMessageTypeDefaults)
                    .removePrimaryKey()
                    .removeField("id")
                    .renameField("id_new", "id")
                    .setRequired("id", true)
                    .addPrimaryKey("id")
                oldVersionValue++
            }

            if (oldVersionValue == 2L) {
                val schemaMessage = schema.get("Message")!!
                // Version 2 to 3 converts buttonLinkId to a required String the same way: it
                // copies into buttonLinkId_new, drops the old field, then renames the new one.
                schemaMessage.addField("buttonLinkId_new", String::class.java, FieldAttribute.REQUIRED)
                    .transform(::setButtonLinkIdString)
                    .removeField("buttonLinkId")
                    .renameField("buttonLinkId_new", "buttonLinkId")
                oldVersionValue++
            }

            if (oldVersionValue == 3L) {
                // Version 3 to 4 adds MessageState, resets AppPreferences and flags a resync
                // through app.myPreferenceManager, which onCreate assigns before configuring
                // Realm.
                val schemaMessageState = schema.create("MessageState")
                schemaMessageState.addField("id", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("seen", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                schema.get("AppPreferences")!!.transform(::defaultLastUpdateTime3)
                app.myPreferenceManager.setNeedsResync(true)
                oldVersionValue++
            }

            if (oldVersionValue == 4L) {
                // Versions 4 to 5 and 5 to 6 only reset lastUpdateTimeInSeconds to 0 on each
                // AppPreferences object.
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime4)
                oldVersionValue++
            }

            if (oldVersionValue == 5L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime5)
                oldVersionValue++
            }

            if (oldVersionValue == 6L) {
                // Version 6 to 7 adds a required imageUriHi to Message, set to an empty string on
                // existing rows.
                schema.get("Message")!!
                    .addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED)
                    .transform(::defaultImageUriHi)
                oldVersionValue++
            }

            if (oldVersionValue == 7L) {
                // A file that went through the 6 to 7 step already has imageUriHi, so the field is
                // added here only when it is absent.
                if (!schema.get("Message")!!.hasField("imageUriHi")) {
                    schema.get("Message")!!
                        .addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED)
                        .transform(::defaultImageUriHiMessage)
                }
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime7)
                oldVersionValue++
            }

            if (oldVersionValue == 8L) {
                // Version 8 to 9 adds an indexed hiddenFromAgenda flag to Sheet, false on existing
                // rows, and three required style and widget fields to AppPreferences, filled by
                // defaultCategoryAndHeaderStyles.
                schema.get("Sheet")!!
                    .addField("hiddenFromAgenda", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .addIndex("hiddenFromAgenda")
                    .transform(::defaultHiddenFromAgenda)

                schema.get("AppPreferences")!!
                    .addField("categoriesStyle", String::class.java, FieldAttribute.REQUIRED)
                    .addField("headerStyle", String::class.java, FieldAttribute.REQUIRED)
                    .addField("widgetAgendaActive", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultCategoryAndHeaderStyles)
                oldVersionValue++
            }

            if (oldVersionValue == 9L) {
                // The reset in this step runs only when AppGlobals.legacyData is non-null; the
                // version advances either way.
                if (AppGlobals.legacyData != null) {
                    schema.get("AppPreferences")!!
                        .transform(::defaultLastUpdateTime9)
                }
                oldVersionValue++
            }

            if (oldVersionValue == 10L) {
                // Version 10 to 11 moves Sheet timing into a new SheetOccurrence class.
                // SheetOccurrence is created first because the occurrences list field on Sheet
                // needs its schema, and on Sheet each index is removed before the field it covers.
                val schemaSheetOccurrence = schema.create("SheetOccurrence")
                schemaSheetOccurrence.addField("id", String::class.java, FieldAttribute.REQUIRED)
                    .addField("dateStart", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
                    .addField("dateEnd", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
                    .addField("timeStart", String::class.java)
                    .addField("timeEnd", String::class.java)

                val schemaSheet = schema.get("Sheet")!!
                schemaSheet.removeIndex("isStartTimeAvailable")
                schemaSheet.removeField("isStartTimeAvailable")
                schemaSheet.removeIndex("timeStart")
                schemaSheet.removeField("timeStart")
                schemaSheet.removeIndex("timeEnd")
                schemaSheet.removeField("timeEnd")
                schemaSheet.addRealmListField("occurrences", schema.get("SheetOccurrence")!!)

                // agendaGroup starts as "month" on existing rows, and defaultAgendaGroup also
                // resets lastUpdateTimeInSeconds.
                schema.get("AppPreferences")!!
                    .addField("agendaGroup", String::class.java, FieldAttribute.REQUIRED)
                    .transform(::defaultAgendaGroup)

                oldVersionValue++
            }

            if (oldVersionValue == 11L) {
                // Versions 11 through 28 each add fields and, in most steps, reset
                // lastUpdateTimeInSeconds; every Boolean field added in these steps gets an
                // explicit value through a transform.
                schema.get("Category")!!
                    .addField("restrictedDateStart", Date::class.java)
                    .addField("restrictedDateEnd", Date::class.java)
                schema.get("Favorite")!!
                    .addField("sheetOccurrenceId", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime11)

                oldVersionValue++
            }

            if (oldVersionValue == 12L) {
                schema.get("Sheet")!!
                    .addField("buttonMapProvider", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime12)
                oldVersionValue++
            }

            if (oldVersionValue == 13L) {
                schema.get("Category")!!
                    .addField("mapProvider", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime13)
                oldVersionValue++
            }

            if (oldVersionValue == 14L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime14)
                oldVersionValue++
            }

            if (oldVersionValue == 15L) {
                // mapShowRoute defaults to true for existing categories, while the other Boolean
                // fields added from here to step 27 default to false.
                schema.get("Category")!!
                    .addField("mapShowRoute", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultMapShowRoute)

                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime15)
                oldVersionValue++
            }

            if (oldVersionValue == 16L) {
                schema.get("Category")!!
                    .addField("gpxColor", String::class.java)
                schema.get("Sheet")!!
                    .addField("buttonGpxColor", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime16)
                oldVersionValue++
            }

            if (oldVersionValue == 17L) {
                schema.get("AppPreferences")!!
                    .addField("userConnectionRequired", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultUserConnectionRequired)
                oldVersionValue++
            }

            if (oldVersionValue == 18L) {
                schema.get("Sheet")!!
                    .addField("mapPinColor", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime18)
                oldVersionValue++
            }

            if (oldVersionValue == 19L) {
                schema.get("Category")!!
                    .addField("mapOpenDirectly", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultMapOpenDirectly)
                oldVersionValue++
            }

            if (oldVersionValue == 20L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime20)
                oldVersionValue++
            }

            if (oldVersionValue == 21L) {
                schema.get("AppPreferences")!!
                    .addField("hadesComId", String::class.java)
                    .transform(::defaultLastUpdateTime21)
                schema.get("Category")!!
                    .addField("hadesCatId", String::class.java)
                oldVersionValue++
            }

            if (oldVersionValue == 22L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime22)
                schema.get("Category")!!
                    .addField("dataHadesExpiredDate", Date::class.java)
                oldVersionValue++
            }

            if (oldVersionValue == 23L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime23)
                schema.get("SheetFile")!!
                    .addField("open", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultSheetFileOpen)

                oldVersionValue++
            }

            if (oldVersionValue == 24L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime24)
                oldVersionValue++
            }

            if (oldVersionValue == 25L) {
                // userConnectionDomains is a list of primitive Strings rather than links to
                // another class.
                schema.get("AppPreferences")!!
                    .addRealmListField("userConnectionDomains", String::class.java)
                    .transform(::defaultLastUpdateTime25)
                oldVersionValue++
            }

            if (oldVersionValue == 26L) {
                // A primitive Boolean type is stored as non-nullable even without REQUIRED, so
                // existing rows get false from the transform.
                schema.get("Sheet")!!
                    .addField("addressesHidden", Boolean::class.javaPrimitiveType)
                    .transform(::defaultAddressesHidden)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime26)
                oldVersionValue++
            }

            if (oldVersionValue == 27L) {
                schema.get("Category")!!
                    .addField("hadesIsEvents", Boolean::class.javaPrimitiveType)
                    .transform(::defaultHadesIsEvents)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime27)
                oldVersionValue++
            }

            if (oldVersionValue == 28L) {
                schema.get("Sheet")!!
                    .addField("buttonActionLinkId", String::class.java)
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime28)
                oldVersionValue++
            }

            if (oldVersionValue == 29L) {
                // Version 29 to 30 adds translation support. Translation is created, and Sheet and
                // Message each get an originalLanguage, an isShowingTranslatedTexts flag (false on
                // existing rows) and two lists of Translation. Translation is marked embedded
                // last, after both classes link to it; no Translation objects exist yet at that
                // point, since the class is created in this same step.
                schema.get("AppPreferences")!!
                    .addField("autoTranslation", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .transform(::defaultAutoTranslation)

                val schemaTranslation = schema.create("Translation")
                schemaTranslation.addField("sourceLanguage", String::class.java, FieldAttribute.REQUIRED)
                    .addField("targetLanguage", String::class.java, FieldAttribute.REQUIRED)
                    .addField("text", String::class.java)
                    .addField("errorText", String::class.java)

                val schemaSheet = schema.get("Sheet")!!
                schemaSheet
                    .addField("originalLanguage", String::class.java)
                    .addField("isShowingTranslatedTexts", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .addRealmListField("titleTranslations", schema.get("Translation")!!)
                    .addRealmListField("bodyTranslations", schema.get("Translation")!!)
                    .transform(::defaultIsShowingTranslatedTexts)

                val schemaMessage = schema.get("Message")!!
                schemaMessage
                    .addField("originalLanguage", String::class.java)
                    .addField("isShowingTranslatedTexts", Boolean::class.javaPrimitiveType, FieldAttribute.REQUIRED)
                    .addRealmListField("titleTranslations", schema.get("Translation")!!)
                    .addRealmListField("bodyTranslations", schema.get("Translation")!!)
                    .transform(::defaultIsShowingTranslatedTextsMessage)

                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime29)
                schema.get("Translation")!!
                    .setEmbedded(true)

                oldVersionValue++
            }

            if (oldVersionValue == 30L) {
                // Versions 30 to 31 and 31 to 32 add nullable String keys to AppPreferences; their
                // transforms only reset lastUpdateTimeInSeconds, so the new keys stay null.
                schema.get("AppPreferences")!!
                    .addField("imioDirectoryThemeKey", String::class.java)
                    .addField("imioDirectoryTypeKey", String::class.java)
                    .transform(::defaultImioDirectoryKeys)

                oldVersionValue++
            }

            if (oldVersionValue == 31L) {
                schema.get("AppPreferences")!!
                    .addField("searchSortType", String::class.java)
                    .transform(::defaultSearchSortType)

                oldVersionValue++
            }

            if (oldVersionValue == 32L) {
                // machineName starts as an empty string on existing GFormComponent rows.
                schema.get("GFormComponent")!!.addField("machineName", String::class.java)
                    .transform(::defaultMachineName)

                oldVersionValue++
            }

            if (oldVersionValue == 33L) {
                // Versions 33 to 34 and 34 to 35 only reset lastUpdateTimeInSeconds.
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime33)

                oldVersionValue++
            }

            if (oldVersionValue == 34L) {
                schema.get("AppPreferences")!!
                    .transform(::defaultLastUpdateTime34)

                oldVersionValue++
            }

            if (oldVersionValue == 35L) {
                // Final block, reached by any file stored at version 35 or lower: it adds a
                // nullable organization type key and resets lastUpdateTimeInSeconds, bringing the
                // file to the schemaVersion 36 set in onCreate.
                schema.get("AppPreferences")!!
                    .addField("imioDirectoryOrganizationTypeKey", String::class.java)
                    .transform(::defaultLastUpdateTime35)
            }
        }

        /**
         * Fills the columns added in the 1 to 2 step for one Message: type becomes "normal",
         * logType becomes the empty string, and id_new becomes the string form of the old id, read
         * before that field is removed.
         */
        private fun setMessageTypeDefaults(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("type", "normal")
            dynamicRealmObject.set("logType", "")
            dynamicRealmObject.set("id_new", "${dynamicRealmObject.get<Any?>("id")}")
        }

        private fun setButtonLinkIdString(dynamicRealmObject: DynamicRealmObject) {
            // Copies the old buttonLinkId as a string, so a value of 7 becomes "7".
            dynamicRealmObject.set("buttonLinkId_new", "${dynamicRealmObject.get<Any?>("buttonLinkId")}")
        }

        /**
         * The defaultLastUpdateTime helpers all have the same body: each sets
         * lastUpdateTimeInSeconds to 0 on one AppPreferences object, and the number in the name is
         * the version step that calls it.
         */
        private fun defaultLastUpdateTime9(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        /**
         * Used by the 10 to 11 step; agendaGroup is required, so every existing row needs a value.
         */
        private fun defaultAgendaGroup(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("agendaGroup", "month")
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime11(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime12(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime13(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime14(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultMapShowRoute(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("mapShowRoute", true)
        }

        private fun defaultLastUpdateTime15(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime16(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime3(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultUserConnectionRequired(dynamicRealmObject: DynamicRealmObject) {
            // Gives the required flag the value false and also resets lastUpdateTimeInSeconds, so
            // the 17 to 18 step needs no separate reset.
            dynamicRealmObject.set("userConnectionRequired", false)
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime18(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultMapOpenDirectly(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("mapOpenDirectly", false)
        }

        private fun defaultLastUpdateTime20(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime21(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime22(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime23(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultSheetFileOpen(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("open", false)
        }

        private fun defaultLastUpdateTime24(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime25(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime4(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultAddressesHidden(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("addressesHidden", false)
        }

        private fun defaultLastUpdateTime26(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultHadesIsEvents(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("hadesIsEvents", false)
        }

        private fun defaultLastUpdateTime27(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime28(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultAutoTranslation(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("autoTranslation", false)
        }

        private fun defaultIsShowingTranslatedTexts(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("isShowingTranslatedTexts", false)
        }

        private fun defaultIsShowingTranslatedTextsMessage(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("isShowingTranslatedTexts", false)
        }

        private fun defaultLastUpdateTime29(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultImioDirectoryKeys(dynamicRealmObject: DynamicRealmObject) {
            // Sets only lastUpdateTimeInSeconds; the two directory key fields added in the same
            // step are nullable and stay null.
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime5(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultSearchSortType(dynamicRealmObject: DynamicRealmObject) {
            // Likewise leaves searchSortType null and only resets lastUpdateTimeInSeconds.
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultMachineName(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("machineName", "")
        }

        private fun defaultLastUpdateTime33(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime34(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultLastUpdateTime35(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultImageUriHi(dynamicRealmObject: DynamicRealmObject) {
            // Empty string because imageUriHi was added as REQUIRED and cannot hold null.
            dynamicRealmObject.set("imageUriHi", "")
        }

        private fun defaultImageUriHiMessage(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("imageUriHi", "")
        }

        private fun defaultLastUpdateTime7(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }

        private fun defaultHiddenFromAgenda(dynamicRealmObject: DynamicRealmObject) {
            dynamicRealmObject.set("hiddenFromAgenda", false)
        }

        private fun defaultCategoryAndHeaderStyles(dynamicRealmObject: DynamicRealmObject) {
            // Styles come from AppEnvironment at migration time, widgetAgendaActive starts false
            // and lastUpdateTimeInSeconds is reset in the same pass.
            dynamicRealmObject.set("categoriesStyle", AppEnvironment.defaultCategoriesStyle())
            dynamicRealmObject.set("headerStyle", AppEnvironment.defaultHeaderStyle())
            dynamicRealmObject.set("widgetAgendaActive", false)
            dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
        }
    }

    override fun onCreate() {
        // Steps run in a fixed order: logging and AppInitializer, preferences, Realm
        // configuration, OneSignal, then Realm clean-up and finally deletion of old files on disk.
        super.onCreate()
        Logger.tag(TAG).log("onCreate")
        AppInitializer.initialize(this)
        // Assigned before Realm is configured, because the 3 to 4 migration step writes through it
        // and the notification click listener below receives it.
        myPreferenceManager = PreferenceManager(applicationContext)
        myPreferenceManager.initialize()

        // Realm.init must come before the configuration is built; setDefaultConfiguration makes
        // later Realm.getDefaultInstance calls use this file name, version and migration.
        Realm.init(this)
        // compactOnLaunch may shrink the file when it is opened. schemaVersion 36 must rise
        // together with a new migration block whenever a model class changes, otherwise opening an
        // older file fails with a migration-required error.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name(DATABASE_NAME)
                .compactOnLaunch()
                .schemaVersion(36)
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .migration { realm: DynamicRealm, oldVersion: Long, newVersion: Long ->
                    migrateRealmSchema(
                        this@BaseApplication,
                        realm,
                        oldVersion,
                        newVersion
                    )
                }
                .build()
        )

        // OneSignal Initialization
        OneSignal.Debug.logLevel = LogLevel.ERROR
        // Logging is limited to errors before initialization, and initWithContext receives the
        // application context and an app id string.
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
        // Ask the user for the notification permission
        CoroutineScope(Dispatchers.Default).launch {
            // requestPermission is a suspending call that waits for the user's answer, so it runs
            // in a coroutine on the Default dispatcher instead of blocking onCreate; true lets
            // OneSignal direct the user to settings if the prompt was refused earlier.
            OneSignal.Notifications.requestPermission(true)
        }
        // Handle clicks on received notifications
        OneSignal.Notifications.addClickListener(NotificationClickListener(applicationContext, myPreferenceManager))

        // When the CacheRecord table has zero rows, the whole cacheDir is deleted; with one or
        // more records it is kept.
        RealmHelper.startAndCloseRealmInstance { dao ->
            // Clear the cache directory when no cache record exists
            if (dao.realm.where(CacheRecord::class.java).count() == 0L) {
                FileUtils.delete(cacheDir)
            }
        }

        // Start-up write work named "init". AppUpdateTask.prepare runs first, then external sheets
        // and external-source categories have their search fields updated and are removed. Last,
        // the expired data of matching categories is cleared.
        RealmHelper.runTransaction(
            writeTransaction = { dao ->
                AppUpdateTask.prepare(dao)
                val sheetList = dao.sheetDao().querySheetExternal().findAll()
                for (sheet in sheetList) {
                    SearchUtils.updateSearchFields(sheet)
                    // Deleted only after updateSearchFields has received the still-valid object.
                    sheet.deleteFromRealm()
                }
                var categoryList = dao.categoryDao().queryCategorySourceExternal().findAll()
                for (category in categoryList) {
                    SearchUtils.updateSearchFields(category)
                    category.deleteFromRealm()
                }
                // HADES
                categoryList = dao.categoryDao().queryCategoryChildrenTypeHadesWithDataExpiredDate().findAll()
                Logger.tag("Hades").log("queryCategoryChildrenTypeHadesWithDataExpiredDate: " + categoryList.size)
                for (category in categoryList) {
                    // Expiry date and data are cleared together, first for child categories
                    // matched by the first query, then for every category matched by the second.
                    category.dataHadesExpiredDate = null
                    category.dataHades = null
                }
                categoryList = dao.categoryDao().queryCategoryWithDataExpiredDate().findAll()
                for (category in categoryList) {
                    category.dataHadesExpiredDate = null
                    category.dataHades = null
                }
            },
            transactionName = "init"
        )

        // Delete old files -----------------------------------------------------------------------//
        val oldDbFile: File = getDatabasePath("App360")
        // Only the main old database file sets the resync flag; its -shm and -wal companions are
        // deleted without it.
        if (oldDbFile.exists()) {
            myPreferenceManager.setNeedsResync(true)
            FileUtils.delete(oldDbFile)
        }
        val oldDbShmFile: File = getDatabasePath("App360-shm")
        if (oldDbShmFile.exists()) {
            FileUtils.delete(oldDbShmFile)
        }
        val oldDbWalFile: File = getDatabasePath("App360-wal")
        if (oldDbWalFile.exists()) {
            FileUtils.delete(oldDbWalFile)
        }
        // On every launch, removes a logo entry under the external pictures directory and a tmp
        // entry under the external downloads directory.
        FileUtils.delete(File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo"))
        FileUtils.delete(File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp"))
    }
}
