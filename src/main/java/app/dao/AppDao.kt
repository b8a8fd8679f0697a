/*
 * Reads and changes the app's Realm data through one small DAO per model, all sharing the Realm
 * given to AppDao. Query methods return RealmQuery objects, which callers finish with findFirst,
 * findAll or a sort. Write methods change managed objects or call copyToRealm without opening a
 * transaction, so Realm requires callers to run them inside a write transaction. Some DAOs build
 * others on the same Realm: favourites take the current user from UserDao, and favourites and cart
 * rows link the sheet or category found by id.
 */
package app.dao

import app.model.Ad
import app.model.Announcement
import app.model.AppEnvironment
import app.model.CartItem
import app.model.Category
import app.model.MoodEntry
import app.model.Occurrence
import app.model.Offer
import app.model.Purchase
import app.model.SearchSettings
import app.model.Sheet
import app.model.SheetKind
import app.model.SheetVariationOption
import app.model.Submission
import app.model.VariationChoice
import extensions.AppEnvironmentQueries
import extensions.forCurrentApp
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import model.Favorite
import models.Invoice
import java.util.Date

/** The screens' access to the Realm data: one small DAO per model, each on the same Realm. */
class AppDao(val realm: Realm) {
    /**
     * A new DAO is built on every call; each holds nothing but the shared Realm.
     */
    fun sheetDao() = SheetDao(realm)
    fun categoryDao() = CategoryDao(realm)
    fun favoriteDao() = FavoriteDao(realm)
    fun cartDao() = CartDao(realm)
    fun dailyCartDao() = DailyCartDao(realm)
    fun userDao() = UserDao(realm)
    fun orderDao() = OrderDao(realm)
    fun preferences() = PreferencesDao(realm)
    fun announcementDao() = AnnouncementDao(realm)
    fun surveyDao() = SurveyDao(realm)
    fun adDao() = AdDao(realm)
    fun scheduleDao() = ScheduleDao(realm)
}

class SheetDao(private val realm: Realm) {
    fun query(): RealmQuery<Sheet> = realm.where(Sheet::class.java)

    fun queryById(id: String): RealmQuery<Sheet> = query().equalTo("id", id)

    fun findById(id: String): Sheet? = queryById(id).findFirst()

    fun gamesQuery(): RealmQuery<Sheet> =
        query().`in`("type", arrayOf(Sheet.quizzType, Sheet.freeQuizzType, Sheet.puzzleType)).sort("sortOrder")

    fun aboutQuery(): RealmQuery<Sheet> = query().equalTo("type", Sheet.infoType).sort("sortOrder")

    /** The sheets of a category; scheduled sheets only while one of their occurrences is ahead (or behind). */
    fun sheetsForCategory(category: Category, isAgendaFuture: Boolean, withUnscheduled: Boolean, sorted: Boolean): RealmQuery<Sheet> {
        val now = Date()
        // The group keeps the date test and the unscheduled test together, so the OR never escapes
        // the category filter. With future and unscheduled, this reads categoryId = c AND (some
        // occurrence's dateEnd >= now OR isScheduled = false).
        val query = query().equalTo("categoryId", category.id).beginGroup()
        // A test on the occurrences list matches when any one occurrence passes it.
        if (isAgendaFuture) query.greaterThanOrEqualTo("occurrences.dateEnd", now) else query.lessThan("occurrences.dateEnd", now)
        if (withUnscheduled) query.or().equalTo("isScheduled", false)
        query.endGroup()
        // Unsorted queries let the caller apply its own sort.
        return if (sorted) query.sort("sortOrder") else query
    }

    fun search(text: String): RealmQuery<Sheet> = query().contains("searchText", text, Case.INSENSITIVE).sort("title")

    fun querySheetExternal(): RealmQuery<Sheet> = realm.where(Sheet::class.java).equalTo("kind", SheetKind.EXTERNAL.value)

    fun setMoveCount(sheetId: String, moveCount: Int) {
        // An unknown id changes nothing, as in the setters below.
        findById(sheetId)?.apply { this.moveCount = moveCount; isStarted = true }
    }

    fun completeSheet(sheetId: String, moveCount: Int) {
        // Completing a sheet this way also counts it as answered correctly.
        findById(sheetId)?.apply { this.moveCount = moveCount; isCompleted = true; isCorrect = true }
    }

    fun setBoardImage(sheetId: String, path: String) {
        findById(sheetId)?.boardImagePath = path
    }

    /** Forgets what was played on one game: picks, response, moves, board and completion. */
    fun resetGame(sheetId: String) {
        findById(sheetId)?.apply {
            answers.forEach { it.isChecked = false }
            userResponse = null
            isStarted = false
            isCompleted = false
            isCorrect = false
            moveCount = 0
            boardImagePath = ""
        }
    }

    /** Stores the answers the user picked (text, picked) and whether they were all right. */
    fun saveAnswers(sheetId: String, values: List<Pair<String?, Boolean?>>, correct: Boolean) {
        val sheet = findById(sheetId) ?: return
        // An answer is checked only when some pair has its text and true. For example, [("A",
        // true), ("B", false)] checks A and unchecks B, and a null flag unchecks.
        sheet.answers.forEach { answer -> answer.isChecked = values.any { it.first == answer.text && it.second == true } }
        sheet.isCorrect = correct
        sheet.isCompleted = true
    }

    fun saveFreeResponse(sheetId: String, response: String, correct: Boolean) {
        findById(sheetId)?.apply { userResponse = response; isCorrect = correct; isCompleted = true }
    }

    /** Deletes the results of every game, which can then be played again. */
    fun deleteAll() {
        // Only quiz, free quiz and puzzle sheets are reset; info sheets keep their fields.
        gamesQuery().findAll().forEach { sheet ->
            sheet.answers.forEach { it.isChecked = false }
            sheet.userResponse = null
            sheet.isStarted = false
            sheet.isCompleted = false
            sheet.isCorrect = false
            sheet.moveCount = 0
            sheet.boardImagePath = ""
        }
    }
}

class CategoryDao(private val realm: Realm) {
    fun query(): RealmQuery<Category> = realm.where(Category::class.java)

    fun findById(id: String): Category? = query().equalTo("id", id).findFirst()

    fun search(text: String): RealmQuery<Category> = query().contains("searchText", text, Case.INSENSITIVE).sort("title")

    /** Records a code checked against the category's own, so the category opens directly from then on. */
    fun setValidCode(categoryId: String, code: String) {
        findById(categoryId)?.enteredCode = code
    }

    fun setEnteredCode(categoryId: String, code: String) {
        findById(categoryId)?.enteredCode = code
    }

    fun queryCategorySourceExternal(): RealmQuery<Category> =
        realm.where(Category::class.java).equalTo("source", SheetKind.EXTERNAL.value)

    /**
     * Matches categories whose dataHadesExpiredDate lies before the moment the query is built.
     */
    fun queryCategoryWithDataExpiredDate(): RealmQuery<Category> =
        realm.where(Category::class.java).lessThan("dataHadesExpiredDate", Date())

    fun queryCategoryChildrenTypeHadesWithDataExpiredDate(): RealmQuery<Category> =
        queryCategoryWithDataExpiredDate().isNotNull("hadesCatId")
}

/** Favourites of the current user (the stored user, or 0 when nobody is logged in). */
class FavoriteDao(private val realm: Realm) {
    /**
     * The user id is 0 when no Invoice is stored.
     */
    private fun userId() = UserDao(realm).currentUserId()

    fun favorites(): RealmQuery<Favorite> = realm.where(Favorite::class.java)

    /**
     * All four fields must match. A null occurrenceId matches favourites stored without an
     * occurrence.
     */
    fun queryFavorite(userId: Long, type: String, typeId: String, occurrenceId: String?): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).equalTo("type", type)
            .equalTo("typeId", typeId).equalTo("sheetOccurrenceId", occurrenceId)

    fun findAllFor(userId: Long): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).sort("position", Sort.ASCENDING)

    fun addFavorite(type: String, typeId: String, occurrenceId: String?) {
        val userId = userId()
        // Adding a favourite that already exists does nothing, so there are no duplicates.
        if (queryFavorite(userId, type, typeId, occurrenceId).findFirst() != null) return
        // The new favourite goes after the highest position, or at 0 when the list is empty; e.g.
        // positions 0, 1 and 4 give 5. Only the sheet or category link that fits the type is
        // filled.
        realm.copyToRealm(
            Favorite(
                userId, type, typeId, occurrenceId, (findAllFor(userId).findAll().lastOrNull()?.position ?: -1) + 1,
                if (type == Favorite.sheetType()) SheetDao(realm).findById(typeId) else null,
                if (type == Favorite.categoryType()) CategoryDao(realm).findById(typeId) else null
            )
        )
    }

    fun removeFavorite(type: String, typeId: String, occurrenceId: String?) {
        // Every favourite matching the four fields is deleted.
        queryFavorite(userId(), type, typeId, occurrenceId).findAll().deleteAllFromRealm()
    }

    /** Exchanges the stored positions of two favourites. */
    fun swap(sourceType: String, sourceId: String?, sourceOccurrenceId: String?,
             targetType: String, targetId: String?, targetOccurrenceId: String?) {
        // A null id or a missing favourite ends the swap with nothing changed.
        val source = queryFavorite(userId(), sourceType, sourceId ?: return, sourceOccurrenceId).findFirst() ?: return
        val target = queryFavorite(userId(), targetType, targetId ?: return, targetOccurrenceId).findFirst() ?: return
        // The target's old position is read first, then also gives the target the source's
        // position. For example, source 2 and target 5 become 5 and 2.
        source.position = target.position.also { target.position = source.position }
    }
}

class CartDao(private val realm: Realm) {
    /**
     * Rows with quantity 0 or less are left out of the cart.
     */
    fun items(): RealmQuery<CartItem> = realm.where(CartItem::class.java).greaterThan("quantity", 0)

    /** The cart row of a product with exactly these options. */
    fun findItem(sheetId: String, optionsIds: List<Long>): RealmQuery<CartItem> {
        // Rows are filtered in memory, comparing option ids as sorted lists, so [3, 1] matches [1,
        // 3]. The query returned then selects rows by the sheet ids of those matches.
        val sheetIds = realm.where(CartItem::class.java).equalTo("sheetId", sheetId).findAll()
            .filter { item -> item.cartItemVariationOptions.map { it.id }.sorted() == optionsIds.sorted() }
            .map { it.sheetId }
        return realm.where(CartItem::class.java).`in`("sheetId", sheetIds.toTypedArray())
    }

    /** Sets the sheet's cart row to the quantity and options given, creating it when missing. */
    fun replaceOptions(sheetId: String, quantity: Int, optionsIds: List<Long>) {
        // Only the sheet's first row is used. A new row is linked to the sheet found by that id.
        val item = realm.where(CartItem::class.java).equalTo("sheetId", sheetId).findFirst()
            ?: realm.copyToRealm(CartItem(sheetId, SheetDao(realm).findById(sheetId)))
        item.quantity = quantity
        item.cartItemVariationOptions.clear()
        optionsIds.forEach { id ->
            val option = realm.where(SheetVariationOption::class.java).equalTo("identifier", id).findFirst()
            item.cartItemVariationOptions.add(realm.copyToRealm(VariationChoice(id, option)))
        }
    }

    fun clear() {
        realm.where(CartItem::class.java).findAll().deleteAllFromRealm()
    }
}

class UserDao(private val realm: Realm) {
    fun query(): RealmQuery<Invoice> = realm.where(Invoice::class.java)

    /**
     * The id of the first stored Invoice, or 0 when there is none.
     */
    fun currentUserId(): Long = query().findFirst()?.id ?: 0L

    fun updateEmail(id: Long, email: String) {
        query().equalTo("id", id).findFirst()?.email = email
    }

    fun deleteAll() {
        query().findAll().deleteAllFromRealm()
    }
}


class OrderDao(private val realm: Realm) {
    /**
     * Newest purchases come first.
     */
    fun query(): RealmQuery<Purchase> = realm.where(Purchase::class.java).sort("date", Sort.DESCENDING)

    fun queryById(id: Long): RealmQuery<Purchase> = realm.where(Purchase::class.java).equalTo("id", id)

    fun count(): Long = realm.where(Purchase::class.java).count()
}

class PreferencesDao(private val realm: Realm) {
    fun query(): RealmQuery<AppEnvironment> = AppEnvironmentQueries.query(realm)

    fun load(): AppEnvironment? = query().forCurrentApp().findFirst()

    /** The preferences' searchSortType as a search mode; alphabetical when unset or unknown. */
    fun searchMode(): SearchSettings.SearchMode =
        SearchSettings.SearchMode.values().firstOrNull { it.value == load()?.searchSortType } ?: SearchSettings.SearchMode.SORTED_BY_ALPHA
}

class AnnouncementDao(private val realm: Realm) {
    fun queryById(id: String): RealmQuery<Announcement> = realm.where(Announcement::class.java).equalTo("id", id)
}

/** Survey questions (Offer) and the answers: one Submission per survey and day, one MoodEntry per question. */
class SurveyDao(private val realm: Realm) {
    /**
     * Only enabled questions, in sortOrder.
     */
    fun questionsQuery(): RealmQuery<Offer> = realm.where(Offer::class.java).equalTo("enabled", true).sort("sortOrder")

    fun getOfferById(id: Long): RealmQuery<Offer> = realm.where(Offer::class.java).equalTo("id", id)

    /**
     * The open survey is the Submission with this id whose flag is still false.
     */
    private fun latestSurvey(surveyId: Long): Submission? =
        realm.where(Submission::class.java).equalTo("id", surveyId).equalTo("flag", false).findFirst()

    /**
     * MoodEntry keeps the question id in its timestamp field. The date ties the entries to the
     * open survey, and Date(0) is used when no survey is open.
     */
    fun getSurveyResult(surveyId: Long, questionId: Long): RealmQuery<MoodEntry> =
        realm.where(MoodEntry::class.java).equalTo("timestamp", questionId)
            .equalTo("date", latestSurvey(surveyId)?.date ?: Date(0))

    fun putSurveyResult(date: Date?, surveyId: Long, questionId: Long, note: String) {
        // With no open survey, one is created, dated as given or now when the date is null.
        val survey = latestSurvey(surveyId) ?: realm.copyToRealm(Submission(id = surveyId, date = date ?: Date()))
        // There is one entry per question in the open survey. The entry copies the survey's date
        // so getSurveyResult finds it.
        val entry = survey.responses.firstOrNull { it.timestamp == questionId }
            ?: realm.copyToRealm(MoodEntry(timestamp = questionId, date = survey.date)).also { survey.responses.add(it) }
        entry.value = note
    }

    /** Closes the survey being answered: it is then sent and a new one starts. */
    fun markLatestSurveyDone(date: Date?, surveyId: Long) {
        // With no open survey, one is created just to be flagged done.
        val survey = latestSurvey(surveyId) ?: realm.copyToRealm(Submission(id = surveyId, date = date ?: Date()))
        survey.flag = true
    }

    fun doneSurveys(): RealmQuery<Submission> = realm.where(Submission::class.java).equalTo("flag", true)
}

class AdDao(private val realm: Realm) {
    /**
     * Only active ads of the sheet.
     */
    fun forSheet(sheetId: String): RealmQuery<Ad> =
        realm.where(Ad::class.java).equalTo("sheetId", sheetId).equalTo("active", true)
}

class ScheduleDao(private val realm: Realm) {
    /**
     * Occurrences come in ascending dateStart order.
     */
    fun sorted(): RealmQuery<Occurrence> = realm.where(Occurrence::class.java).sort("dateStart")
}
