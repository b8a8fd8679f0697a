/*
 * Runs as an AsyncTask. onPreExecute may show the dialog, doInBackground parses the body and calls
 * store inside one Realm transaction, onProgressUpdate relays the percentages that store
 * publishes, and onPostExecute reports success or failure to the activity through
 * AppUpdateCallback. store drives the helpers: upsertAll and fill map json onto model objects by
 * reflection, storeSheet and storeAds apply per-object fixes, and imageFile records images to
 * download. version is written by store and read in onPostExecute.
 */
package com.mirivia.app720.asynctasks

import android.os.AsyncTask
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.base.PreferenceManager
import app.base.AppUpdateCallback
import app.base.BaseActivity
import app.dao.AppDao
import app.dates.endOfDay
import app.dates.startOfDay
import app.dates.toCalendar
import app.model.Ad
import app.model.Announcement
import app.model.AppEnvironment
import app.model.AppRecord
import app.model.Category
import app.model.ImageFile
import app.model.ImageRecord
import app.model.Offer
import app.model.PlaceGeo
import app.model.ProductVariant
import app.model.Purchase
import app.model.Sheet
import app.model.SheetImage
import app.model.SheetVariationType
import app.model.ShippingOption
import app.model.Tag
import app.model.TagGroup
import app.model.VariantOption
import app.search.SearchRepository
import com.afollestad.materialdialogs.MaterialDialog
import com.lesscouts.janu.R
import core.AppUpdateState
import com.mirivia.app720.splash.ViewState
import com.mirivia.app720.splash.AppPreferencesViewModel
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import org.json.JSONArray
import org.json.JSONObject
import text.TextNormalizer
import timber.log.Timber
import utils.SearchUtils
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stores an /api/app body in Realm (the format is described at the top of the backend stand-in,
 * stubs/backend/BackendServer.kt, and its data is stubs/backend/data/app.json): each object
 * carries its model's fields under the model's field names. A full body replaces the app's
 * content; an update changes only the objects it carries. Then the app record is marked
 * installed and the activity is called back.
 */
class AppUpdateTask(
    private val activity: BaseActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val channelId: Long,
    private val preferenceManager: PreferenceManager,
    private val progressDialog: MaterialDialog?,
    private val responseBody: String,
    private val updateTimeInSeconds: Long,
    private val currentLanguage: String,
    private val currentTime: Long,
    private val showLoadingDialog: Boolean,
    private val appPreferencesViewModel: AppPreferencesViewModel? = null
) : AsyncTask<Void, Int, Boolean>() {
    /**
     * Time spent in doInBackground on success or failure, passed to onDownloadFailed.
     */
    private var parseTimeMs = 0L
    /**
     * Stays 0 when the body fails before store reads update_time, so a FAILED state may carry 0.
     */
    private var version = 0L

    override fun onPreExecute() {
        if (showLoadingDialog) progressDialog?.show()
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        val start = SystemClock.elapsedRealtime()
        return try {
            val response = JSONObject(responseBody).getJSONObject("response")
            // Everything happens in one transaction: any exception in store cancels it, so a
            // failing body leaves the stored content unchanged and the task returns false.
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction { store(it, response) } }
            true
        } catch (e: Exception) {
            Timber.tag("AppUpdateTask").e(e)
            false
        } finally {
            parseTimeMs = SystemClock.elapsedRealtime() - start
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        val progress = values.firstOrNull() ?: return
        progressDialog?.setProgress(progress)
        appPreferencesViewModel?.setState(ViewState.Loading(activity.getString(R.string.saving_data), progress))
        activity.onProgress(100, progress.toLong())
    }

    override fun onPostExecute(success: Boolean) {
        if (progressDialog?.isShowing == true) progressDialog.dismiss()
        // When the owner is already destroyed (below CREATED), only the dialog is dismissed and no
        // callback is made.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        val callback: AppUpdateCallback = activity
        if (success) {
            // An updateTimeInSeconds of 0 reports SUCCESS_DOWNLOAD; any other value reports
            // SUCCESS_UPDATE.
            val state = if (updateTimeInSeconds == 0L) AppUpdateState.SUCCESS_DOWNLOAD else AppUpdateState.SUCCESS_UPDATE
            callback.onUpdateResult(state, channelId)
            callback.onAppUpdateState(state, version)
        } else {
            callback.onDownloadFailed(channelId, parseTimeMs)
            callback.onAppUpdateState(AppUpdateState.FAILED, version)
        }
    }

    private fun store(realm: Realm, response: JSONObject) {
        // full defaults to true, so a body without that key replaces content: upsertAll and
        // storeAds delete stored objects that the body does not carry.
        val full = response.optBoolean("full", true)
        version = response.optLong("update_time", currentTime)
        val appId = response.optLong("app_id", channelId)

        response.optJSONObject("preferences")?.let { json ->
            val stored = realm.where(AppEnvironment::class.java).equalTo("appId", appId).findFirst()
            // An existing environment is filled in place as a managed object inside the
            // transaction; a new one is filled first and then copied in.
            val preferences = stored ?: AppEnvironment(appId = appId)
            fill(realm, preferences, json)
            if (stored == null) realm.copyToRealm(preferences)
            if (preferences.defaultImageKey.isNotEmpty()) {
                imageFile(realm, ImageFile.TYPE_DEFAULT_IMAGE, preferences.id.toString(), preferences.defaultImageKey, preferences.defaultImageUrl)
            }
        }
        publishProgress(10)

        // Tag groups are matched on identifier against each json "id" read as a long, because the
        // key is not "id".
        val tagGroups = upsertAll(realm, TagGroup::class.java, "identifier", response.optJSONArray("tags"), full)
        tagGroups.forEach { group -> group.tags.forEach { it.titleSearch = TextNormalizer.normalize(it.title) } }

        // upsertAll returns objects in the array's order, so index i below pairs each category
        // with its own json.
        val categories = upsertAll(realm, Category::class.java, "id", response.optJSONArray("categories"), full)
        categories.forEachIndexed { i, category ->
            if (category.parentId.isEmpty()) category.parentId = Category.rootCategoryId
            SearchUtils.updateSearchFields(category)
            val json = response.getJSONArray("categories").getJSONObject(i)
            json.optString("imageUrl").takeIf { it.isNotEmpty() }?.let {
                imageFile(realm, ImageFile.TYPE_CATEGORY, category.id, category.imageKey, it)
            }
        }
        publishProgress(30)

        val sheetsJson = response.optJSONArray("sheets")
        val sheets = upsertAll(realm, Sheet::class.java, "id", sheetsJson, full)
        // sheetsJson is non-null here, because upsertAll returns nothing for a missing list; sheet
        // i pairs with json i.
        sheets.forEachIndexed { i, sheet -> storeSheet(realm, sheet, sheetsJson!!.getJSONObject(i)) }
        // Category links are read after every sheet of the body is stored.
        val categoriesJson = response.optJSONArray("categories")
        for (i in 0 until (categoriesJson?.length() ?: 0)) {
            val json = categoriesJson!!.getJSONObject(i)
            val ids = json.optJSONArray("sheetIds") ?: continue
            for (j in 0 until ids.length()) {
                // Ids that match no stored sheet are skipped; a sheet listed by two categories
                // keeps the last category's id.
                realm.where(Sheet::class.java).equalTo("id", ids.getString(j)).findFirst()?.apply {
                    categoryId = json.getString("id")
                    isLinkedToCategory = true
                }
            }
        }
        // Runs after every sheet is stored, so links between sheets of the same body find both
        // ends; the list is rebuilt each time, and an absent key leaves it empty.
        sheets.forEachIndexed { i, sheet ->
            val related = sheetsJson!!.getJSONObject(i).optJSONArray("relatedSheetIds") ?: JSONArray()
            sheet.relatedSheets.clear()
            for (j in 0 until related.length()) {
                realm.where(Sheet::class.java).equalTo("id", related.getString(j)).findFirst()?.let { sheet.relatedSheets.add(it) }
            }
        }
        publishProgress(70)

        upsertAll(realm, Announcement::class.java, "id", response.optJSONArray("messages"), full)
        upsertAll(realm, Offer::class.java, "id", response.optJSONArray("surveys"), full)
        upsertAll(realm, ShippingOption::class.java, "id", response.optJSONArray("shippingOptions"), full)
        // Orders are always merged with full set to false, so even a full body never prunes stored
        // orders.
        upsertAll(realm, Purchase::class.java, "id", response.optJSONArray("orders"), false)
        storeAds(realm, response.optJSONArray("ads"), full)
        publishProgress(90)

        realm.where(AppEnvironment::class.java).equalTo("appId", appId).findFirst()?.lastUpdateTimeInSeconds = version
        // A missing app record is created; installedDate keeps its first non-zero value, while
        // language is overwritten on every run.
        val app = SearchRepository.findAppById(realm, appId).findFirst() ?: realm.copyToRealm(AppRecord(appId = appId))
        app.language = currentLanguage
        if (app.installedDate == 0L) app.installedDate = currentTime
        preferenceManager.setLanguage(appId, currentLanguage)
        publishProgress(100)
    }

    private fun storeSheet(realm: Realm, sheet: Sheet, json: JSONObject) {
        sheet.occurrences.forEach {
            // dateStart moves to timeStart or to the start of the day, and dateEnd to timeEnd or
            // to the end of the day.
            it.dateStart = atTime(it.dateStart, it.timeStart, false)
            it.dateEnd = atTime(it.dateEnd, it.timeEnd, true)
        }
        // One occurrence makes a sheet scheduled; two or more make it recurring.
        sheet.isScheduled = sheet.occurrences.isNotEmpty()
        sheet.isRecurring = sheet.occurrences.size > 1
        sheet.photos.forEach { it.sheetId = sheet.id }
        val images = json.optJSONArray("images") ?: JSONArray()
        sheet.gameImages.clear()
        for (i in 0 until images.length()) {
            val image = images.getJSONObject(i)
            val key = image.optString("imageKey")
            val url = image.optString("url")
            // Each image yields two ImageFile records under the same key, large and small, and
            // each falls back to "url" when its own url is absent.
            imageFile(realm, ImageFile.TYPE_SHEET_LARGE, sheet.id, key, image.optString("largeImageUrl", url))
            imageFile(realm, ImageFile.TYPE_SHEET_SMALL, sheet.id, key, image.optString("smallImageUrl", url))
            // Only quiz, free quiz and puzzle sheets keep ImageRecord game images, and the list is
            // rebuilt on every store.
            if (sheet.type in listOf(Sheet.quizzType, Sheet.freeQuizzType, Sheet.puzzleType)) {
                sheet.gameImages.add(realm.copyToRealm(ImageRecord(key, url)))
            }
        }
        sheet.photos.forEach { photo ->
            val image = (0 until images.length()).map { images.getJSONObject(it) }.first { it.optString("imageKey") == photo.imageKey }
            if (photo.largeImageUrl.isEmpty()) photo.largeImageUrl = image.optString("url")
            if (photo.smallImageUrl.isEmpty()) photo.smallImageUrl = image.optString("url")
        }
        sheet.attachments.forEach { imageFile(realm, ImageFile.TYPE_ATTACHMENT, sheet.id, it.name, it.uri) }
        val places = json.optJSONArray("places") ?: JSONArray()
        // The places json is read by index in the same order as sheet.places, and empty parts are
        // dropped: street A, number 12, zip 1000 and no city give "A 12, 1000".
        sheet.places.forEachIndexed { i, place ->
            val placeJson = places.getJSONObject(i)
            place.address = listOf(listOf(placeJson.optString("street"), placeJson.optString("number")), listOf(placeJson.optString("zipCode"), placeJson.optString("city")))
                .map { it.filter(String::isNotEmpty).joinToString(" ") }.filter(String::isNotEmpty).joinToString(", ")
        }
        val tagIds = json.optJSONArray("tags") ?: JSONArray()
        sheet.tags.clear()
        // Tag ids are looked up by identifier, unknown ids are skipped and the list is rebuilt
        // each time.
        for (i in 0 until tagIds.length()) {
            realm.where(Tag::class.java).equalTo("identifier", tagIds.getLong(i)).findFirst()?.let { sheet.tags.add(it) }
        }
        val types = json.optJSONArray("variationTypes") ?: JSONArray()
        // Variation types pair with the json variationTypes by index.
        sheet.variationTypes.forEachIndexed { i, type -> linkVariations(realm, type, types.getJSONObject(i)) }
        SearchUtils.updateSearchFields(sheet)
    }

    /** The moment of a day at "HH:mm", or the day's first (or last) moment without one. */
    private fun atTime(day: Date, time: String?, end: Boolean): Date {
        val calendar = day.toCalendar().let { if (end) it.endOfDay() else it.startOfDay() }
        // "09:30" gives 9:30:00.000 on that day; "9h30" or "10:15:20" does not yield exactly two
        // numbers, so the start or end of the day stays.
        val parts = time?.split(":")?.mapNotNull { it.trim().toIntOrNull() }
        if (parts != null && parts.size == 2) {
            calendar.set(Calendar.HOUR_OF_DAY, parts[0])
            calendar.set(Calendar.MINUTE, parts[1])
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }
        return calendar.time
    }

    /** A variation type names itself through its VariantOption, each option through its ProductVariant. */
    private fun linkVariations(realm: Realm, type: SheetVariationType, json: JSONObject) {
        // A new VariantOption is copied in on each call, with the json title as both of its title
        // arguments.
        type.option = realm.copyToRealm(VariantOption(type.identifier, json.optString("title"), json.optString("title")))
        val options = json.optJSONArray("options") ?: JSONArray()
        // The options json pairs with type.options by index; each option gets a new ProductVariant
        // that points back to type.option, and type.option also lists it.
        type.options.forEachIndexed { i, option ->
            option.variant = realm.copyToRealm(ProductVariant(option.identifier, title = options.getJSONObject(i).optString("title"), option = type.option))
            type.option!!.productVariationOptions.add(option.variant!!)
        }
    }

    /** An ad is stored once for each sheet it is shown on. */
    private fun storeAds(realm: Realm, ads: JSONArray?, full: Boolean) {
        // A full body deletes every stored ad before any are added.
        if (full) realm.where(Ad::class.java).findAll().deleteAllFromRealm()
        for (i in 0 until (ads?.length() ?: 0)) {
            val json = ads!!.getJSONObject(i)
            // Stored rows with the same ad id are removed first, so an ad sent again replaces its
            // rows; an ad with no sheetIds ends with no rows.
            realm.where(Ad::class.java).equalTo("id", json.getLong("id")).findAll().deleteAllFromRealm()
            val sheetIds = json.optJSONArray("sheetIds") ?: JSONArray()
            for (j in 0 until sheetIds.length()) {
                // A separate Ad is stored for each sheet id, so an ad shown on three sheets
                // becomes three rows.
                val ad = Ad(sheetId = sheetIds.getString(j))
                fill(realm, ad, json)
                realm.copyToRealm(ad)
                ad.imageUrl?.takeIf { it.isNotEmpty() }?.let { imageFile(realm, ImageFile.TYPE_AD_IMAGE, ad.id.toString(), ad.imageKey, it) }
                ad.bannerImageUrl?.takeIf { it.isNotEmpty() }?.let { imageFile(realm, ImageFile.TYPE_AD_BANNER, ad.id.toString(), ad.bannerImageKey, it) }
            }
        }
    }

    /** Records an image to download; an unchanged url keeps the file already downloaded. */
    private fun imageFile(realm: Realm, type: Int, ownerId: String, imageKey: String?, url: String) {
        // A record is identified by type, owner and key, and a null key is stored as "".
        val file = realm.where(ImageFile::class.java).equalTo("type", type).equalTo("ownerId", ownerId)
            .equalTo("imageKey", imageKey ?: "").findFirst()
            ?: realm.copyToRealm(ImageFile(type, ownerId, imageKey ?: ""))
        // A new url marks the record not downloaded so it is fetched again; the same url leaves
        // the download state alone.
        if (file.url != url) {
            file.url = url
            file.downloaded = false
        }
    }

    /**
     * Stores each object of the list over the stored one with the same key, or as a new one; with
     * [full], stored objects the list does not carry are deleted.
     */
    private fun <T : RealmObject> upsertAll(realm: Realm, type: Class<T>, key: String, list: JSONArray?, full: Boolean): List<T> {
        val stored = ArrayList<T>()
        for (i in 0 until (list?.length() ?: 0)) {
            val json = list!!.getJSONObject(i)
            val query = realm.where(type)
            // Category has a String "id", so it is read with getString; TagGroup's key is
            // "identifier", so it takes json "id" as a long. getDeclaredField looks only in the
            // class itself.
            val existing = if (key == "id" && type.getDeclaredField("id").type == String::class.java) {
                query.equalTo(key, json.getString("id")).findFirst()
            } else {
                query.equalTo(key, json.getLong("id")).findFirst()
            }
            // New objects need a no-argument constructor.
            val obj = existing ?: type.getDeclaredConstructor().newInstance()
            fill(realm, obj, json)
            // New objects are copied into the Realm, and the managed copy is what gets returned.
            stored.add(if (existing == null) realm.copyToRealm(obj) else obj)
        }
        // With no list in the body nothing is deleted, even when full; an empty array with full
        // deletes every stored object of the type.
        if (full && list != null) {
            realm.where(type).findAll().filter { obj -> stored.none { it === obj } }.forEach { it.deleteFromRealm() }
        }
        return stored
    }

    /**
     * Keys are tried in this order: the field name, its alias, then for an "is" plus capital name
     * the rest with a lowercase first letter, e.g. isCorrect gives isCorrect, valid, correct.
     */
    private fun jsonKey(field: Field): List<String> {
        val name = field.name
        val keys = mutableListOf(name)
        ALIASES[name]?.let { keys.add(it) }
        if (name.length > 2 && name.startsWith("is") && name[2].isUpperCase()) keys.add(name[2].lowercase() + name.substring(3))
        return keys
    }

    /** Copies the json's values into the fields of the same name (and their nested objects). */
    private fun fill(realm: Realm, obj: Any, json: JSONObject) {
        var type: Class<*>? = obj.javaClass
        // Walks up the superclasses, stopping at RealmObject or Any, so inherited fields are
        // filled too.
        while (type != null && type != RealmObject::class.java && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers)) continue
                // A field with no matching key keeps its current value.
                val key = jsonKey(field).firstOrNull { json.has(it) } ?: continue
                field.isAccessible = true
                val value = json.get(key)
                val nullable = !field.type.isPrimitive
                // For a JSON null, nullable fields other than String and RealmList become null; a
                // String stays null if it was null and becomes "" otherwise; primitives and lists
                // are left unchanged.
                if (value == JSONObject.NULL) {
                    if (nullable && field.type != String::class.java && field.type != RealmList::class.java) field.set(obj, null)
                    else if (field.type == String::class.java) field.set(obj, if (field.get(obj) == null) null else "")
                    continue
                }
                when (field.type) {
                    // Any value is turned into text for a String field, e.g. 12 becomes "12".
                    String::class.java -> field.set(obj, value.toString())
                    // Int, Float and Double fields require a number, and a string there throws
                    // ClassCastException and fails the task; Long fields skip non-numbers
                    // silently.
                    Int::class.javaPrimitiveType, Int::class.javaObjectType -> field.set(obj, (value as Number).toInt())
                    Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number)?.let { field.set(obj, it.toLong()) }
                    Float::class.javaPrimitiveType, Float::class.javaObjectType -> field.set(obj, (value as Number).toFloat())
                    Double::class.javaPrimitiveType, Double::class.javaObjectType -> field.set(obj, (value as Number).toDouble())
                    // Only true, 1 or "1" give true; the string "true" gives false.
                    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> field.set(obj, value == true || value == 1 || value == "1")
                    // Dates must match "yyyy-MM-dd HH:mm:ss" or parse throws; field types not
                    // listed here are ignored.
                    Date::class.java -> field.set(obj, DATE_FORMAT.parse(value.toString()))
                    RealmList::class.java -> fillList(realm, field, obj, value)
                }
            }
            type = type.superclass
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fillList(realm: Realm, field: Field, obj: Any, value: Any) {
        val list = field.get(obj) as RealmList<Any?>
        val element = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
        // String lists take a JSON array or comma-separated text, e.g. "a, b,,c" becomes [a, b,
        // c], and they replace the old contents.
        if (element == String::class.java) {
            list.clear()
            if (value is JSONArray) (0 until value.length()).forEach { list.add(value.getString(it)) }
            else value.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { list.add(it) }
        } else if (RealmObject::class.java.isAssignableFrom(element) && value is JSONArray
            && (value.length() == 0 || value.get(0) is JSONObject)) {
            // The old children are deleted from the Realm before new ones are built from each json
            // object; an array of ids, whose first item is not an object, leaves the list
            // unchanged for storeSheet to resolve.
            list.toList().forEach { (it as RealmObject).deleteFromRealm() }
            list.clear()
            for (i in 0 until value.length()) {
                val child = element.getDeclaredConstructor().newInstance() as RealmObject
                fill(realm, child, value.getJSONObject(i))
                list.add(realm.copyToRealm(child))
            }
        }
    }

    companion object {
        /** Model fields whose json key is another name. */
        private val ALIASES = mapOf(
            "identifier" to "id", "validCode" to "code", "isCorrect" to "valid", "isMain" to "primary",
            "photos" to "images", "createdAt" to "groupId"
        )

        /**
         * Shared by every task and used by fill for Date fields.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        /** Run at start, in the startup transaction: downloaded images whose file is gone are fetched again. */
        fun prepare(dao: AppDao) {
            // Only records marked downloaded are checked; one whose path no longer exists on disk
            // is reset so that it is downloaded again.
            dao.realm.where(ImageFile::class.java).equalTo("downloaded", true).findAll()
                .filter { !File(it.path).exists() }
                .forEach { it.downloaded = false }
        }
    }
}
