/*
 * Exercises AppDao's sub-DAOs against a dedicated Realm file that setUp empties before every test.
 * Writes go through an AppDao built on the transaction's own Realm inside executeTransaction.
 * Reads go through the dao field built on the outer instance, so each check also shows that
 * committed data reaches the normal query path. The cases cover lookups, sheet filtering by
 * category, survey answers, favourites and the cart.
 */
package app.dao

import app.commerce.helpers.CartOrderHelper
import app.model.Category
import app.model.ImageFile
import app.model.MoodEntry
import app.model.Occurrence
import app.model.Sheet
import app.model.SheetVariationOption
import app.search.QueryBuilder
import extensions.CartItemLists
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import model.Favorite
import models.Invoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    private lateinit var realm: Realm
    private lateinit var dao: AppDao

    @Before
    fun setUp() {
        // Realm must be initialised with the Robolectric application before any instance is
        // opened.
        Realm.init(RuntimeEnvironment.getApplication())
        // A named file of its own keeps these rows out of the app's default database.
        realm = Realm.getInstance(RealmConfiguration.Builder().name("dao-test.realm").build())
        // Only the rows are deleted, not the file, so every test starts with an empty database.
        realm.executeTransaction { it.deleteAll() }
        dao = AppDao(realm)
    }

    @Test
    fun findsSheetsCategoriesAndImageFiles() {
        realm.executeTransaction {
            it.copyToRealm(Sheet(id = "s1", title = "One"))
            it.copyToRealm(Category(id = "c1", validCode = "1234"))
            it.copyToRealm(ImageFile(ImageFile.TYPE_SHEET_LARGE, "s1", "k1", path = "/large"))
            it.copyToRealm(ImageFile(ImageFile.TYPE_SHEET_SMALL, "s1", "k1", path = "/small"))
            // Runs in the same transaction, after c1 exists; the entered code 0000 is then
            // expected beside the valid code 1234.
            AppDao(it).categoryDao().setEnteredCode("c1", "0000")
        }
        assertEquals("One", dao.sheetDao().findById("s1")?.title)
        assertNull(dao.sheetDao().findById("missing"))
        assertEquals("0000", dao.categoryDao().findById("c1")?.enteredCode)
        // All of type, owner and key must match: the small image is found for s1/k1, and nothing
        // is found under key "other".
        assertEquals("/small", QueryBuilder.queryImageFile(realm, ImageFile.TYPE_SHEET_SMALL, "s1", "k1").findFirst()?.path)
        assertNull(QueryBuilder.queryImageFile(realm, ImageFile.TYPE_SHEET_LARGE, "s1", "other").findFirst())
    }

    @Test
    fun sheetsOfACategoryKeepUpcomingEventsAndArticles() {
        // Milliseconds in a day; occurrences sit a day or two from now, so the result does not
        // hinge on the exact clock.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        realm.executeTransaction {
            it.copyToRealm(Sheet(id = "a", categoryId = "c1", sortOrder = 2))
            // Scheduled, with one occurrence from tomorrow to the day after, so it is upcoming.
            it.copyToRealm(Sheet(id = "next", categoryId = "c1", sortOrder = 1, isScheduled = true,
                occurrences = RealmList<Occurrence>().apply { add(Occurrence("o1", Date(now + day), Date(now + 2 * day))) }))
            // Scheduled, but its only occurrence ended yesterday.
            it.copyToRealm(Sheet(id = "past", categoryId = "c1", isScheduled = true,
                occurrences = RealmList<Occurrence>().apply { add(Occurrence("o2", Date(now - 2 * day), Date(now - day))) }))
            // In category c2, so it never appears in c1's results.
            it.copyToRealm(Sheet(id = "other", categoryId = "c2"))
        }
        val category = Category(id = "c1")
        // With these flags the upcoming event and the article are kept and the past event dropped;
        // next (sortOrder 1) comes before a (sortOrder 2).
        assertEquals(listOf("next", "a"), dao.sheetDao().sheetsForCategory(category, true, true, true).findAll().map { it.id })
        // With the first two flags false, only the past event remains.
        assertEquals(listOf("past"), dao.sheetDao().sheetsForCategory(category, false, false, true).findAll().map { it.id })
    }

    @Test
    fun surveyAnswersAreStoredReadBackAndClosed() {
        realm.executeTransaction {
            // Two answers to question 10 of survey 1; the two responses counted after closing show
            // that the second answer replaced the first instead of adding a row.
            AppDao(it).surveyDao().putSurveyResult(Date(), 1, 10, MoodEntry.goodLabel)
            AppDao(it).surveyDao().putSurveyResult(Date(), 1, 10, MoodEntry.badLabel)
            AppDao(it).surveyDao().putSurveyResult(Date(), 1, 11, "Plus de bancs")
        }
        assertEquals(MoodEntry.badLabel, dao.surveyDao().getSurveyResult(1, 10).findFirst()?.value)
        assertEquals("Plus de bancs", dao.surveyDao().getSurveyResult(1, 11).findFirst()?.value)
        // Closing moves the open answers into a done survey: two responses (questions 10 and 11),
        // and question 10 has no open result left.
        realm.executeTransaction { AppDao(it).surveyDao().markLatestSurveyDone(Date(), 1) }
        assertEquals(2, dao.surveyDao().doneSurveys().findFirst()?.responses?.size)
        assertNull(dao.surveyDao().getSurveyResult(1, 10).findFirst())
    }

    @Test
    fun favoritesAreAddedSwappedAndRemovedForTheUser() {
        realm.executeTransaction {
            // The favourites below are added without a user id, yet they are read back for 7, the
            // id of this invoice.
            it.copyToRealm(Invoice(id = 7))
            it.copyToRealm(Sheet(id = "s1"))
            it.copyToRealm(Category(id = "c1"))
            AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "s1", "o1")
            // Adding the same sheet and occurrence again still leaves a single s1 entry.
            AppDao(it).favoriteDao().addFavorite(Favorite.sheetType(), "s1", "o1")
            // A category favourite has no occurrence, hence null.
            AppDao(it).favoriteDao().addFavorite(Favorite.categoryType(), "c1", null)
        }
        val favorites = dao.favoriteDao().findAllFor(7).findAll()
        assertEquals(listOf("s1", "c1"), favorites.map { it.typeId })
        assertEquals("s1", favorites[0].sheet?.id)
        realm.executeTransaction {
            // The swap exchanges the order of the two favourites, so c1 comes first afterwards.
            AppDao(it).favoriteDao().swap(Favorite.sheetType(), "s1", "o1", Favorite.categoryType(), "c1", null)
        }
        assertEquals(listOf("c1", "s1"), dao.favoriteDao().findAllFor(7).findAll().map { it.typeId })
        realm.executeTransaction { AppDao(it).favoriteDao().removeFavorite(Favorite.sheetType(), "s1", "o1") }
        // Removal matches type, id and occurrence, and leaves the category favourite in place.
        assertNull(dao.favoriteDao().queryFavorite(7, Favorite.sheetType(), "s1", "o1").findFirst())
        assertNotNull(dao.favoriteDao().queryFavorite(7, Favorite.categoryType(), "c1", null).findFirst())
    }

    @Test
    fun cartRowsKeepTheChosenOptionsAndQuantity() {
        realm.executeTransaction {
            it.copyToRealm(Sheet(id = "p1", price = 10f))
            it.copyToRealm(SheetVariationOption(identifier = 3, price = 2.5f))
            // Called twice for the same sheet and option list; the second call sets quantity 3 on
            // the same row instead of adding a row.
            AppDao(it).cartDao().replaceOptions("p1", 2, listOf(3L))
            AppDao(it).cartDao().replaceOptions("p1", 3, listOf(3L))
        }
        val items = dao.cartDao().items().findAll()
        assertEquals(1, items.size)
        assertEquals(3, items[0].quantity)
        assertEquals(2.5f, items[0].cartItemVariationOptions.single().variation!!.price)
        // 37.5 matches quantity 3 times sheet price 10 plus option price 2.5.
        assertEquals(37.5f, CartOrderHelper.cartTotal(CartItemLists.toItemList(items)), 0.001f)
        assertEquals(listOf("p1"), dao.cartDao().findItem("p1", listOf(3L)).findAll().map { it.sheetId })
        // The option list must match exactly, so an empty list finds nothing for a row that holds
        // option 3.
        assertEquals(0L, dao.cartDao().findItem("p1", listOf()).count())
        realm.executeTransaction { AppDao(it).cartDao().clear() }
        assertEquals(0L, dao.cartDao().items().count())
    }
}
