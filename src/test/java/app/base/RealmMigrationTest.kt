/*
 * Checks the app's Realm schema migration and RealmHelper against real database files under
 * Robolectric. Each migration test first writes an old-format file through a DynamicRealm at a low
 * schema version. It then opens the same file name with the app's configuration, so the migration
 * runs, and reads the result back by field name or through AppDao. The helper test drives
 * RealmHelper's asynchronous, blocking and suspending entry points in turn.
 */
package app.base

import app.commerce.helpers.RealmHelper
import app.dao.AppDao
import app.model.Sheet
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.runBlocking
import model.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class RealmMigrationTest {

    /** The app's configuration (version 36 and its migration) under a name of this test's own. */
    private fun appConfiguration(name: String): RealmConfiguration {
        // The !! assumes the test application has set a default configuration; only its schema
        // version and migration are copied, so the file name passed in is used instead of the
        // app's own.
        val app = Realm.getDefaultConfiguration()!!
        return RealmConfiguration.Builder().name(name).schemaVersion(app.schemaVersion).migration(app.migration).build()
    }

    @Test
    fun anOldDatabaseIsUpgradedToTheAppsSchema() {
        val configuration = appConfiguration("migration-test.realm")
        // Removes any file left by an earlier run; otherwise the version-0 open below would meet
        // an already migrated file.
        Realm.deleteRealm(configuration)
        // Cleared first, so the final assertion shows that the upgrade itself asked for a resync.
        TestApp.app.myPreferenceManager.setNeedsResync(false)
        // Same file name as the app configuration, but schema version 0 and no migration, so the
        // schema built below is what gets upgraded.
        val old = RealmConfiguration.Builder().name("migration-test.realm").schemaVersion(0).build()
        DynamicRealm.getInstance(old).use { realm ->
            realm.executeTransaction {
                val schema = it.schema
                // Only fields the test later checks are built: long ids expected back as strings,
                // a deleted flag expected to vanish, and indexed time fields on Sheet expected to
                // give way to occurrences.
                schema.create("Message").addField("id", Long::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                    .addField("deleted", Boolean::class.javaPrimitiveType).addField("buttonLinkId", Long::class.javaPrimitiveType)
                schema.create("AppPreferences").addField("lastUpdateTimeInSeconds", Long::class.javaPrimitiveType)
                schema.create("Sheet").addField("isStartTimeAvailable", Boolean::class.javaPrimitiveType, FieldAttribute.INDEXED)
                    .addField("timeStart", String::class.java, FieldAttribute.INDEXED).addField("timeEnd", String::class.java, FieldAttribute.INDEXED)
                // Created empty, so the old schema also contains these classes.
                for (name in listOf("Category", "Favorite", "SheetFile", "GFormComponent")) schema.create(name)
                // One row each, so values are checked as well as schema: id 42 and buttonLinkId 7
                // are expected back as the strings "42" and "7".
                it.createObject("Message").apply { set("id", 42L); set("deleted", true); set("buttonLinkId", 7L) }
                it.createObject("AppPreferences").set("lastUpdateTimeInSeconds", 1700000000L)
            }
        }

        // Opening a typed Realm with the app configuration upgrades the file from 0; it is closed
        // at once because the checks read it dynamically.
        Realm.getInstance(configuration).close()

        DynamicRealm.getInstance(configuration).use { realm ->
            assertEquals(36L, realm.version)
            val message = realm.where("Message").findFirst()!!
            assertEquals("42", message.get<String>("id"))
            assertEquals("7", message.get<String>("buttonLinkId"))
            assertEquals("normal", message.get<String>("type"))
            assertEquals("", message.get<String>("imageUriHi"))
            assertFalse(realm.schema.get("Message")!!.hasField("deleted"))
            val preferences: DynamicRealmObject = realm.where("AppPreferences").findFirst()!!
            // The stored 1700000000 is expected to be reset to 0, not carried over.
            assertEquals(0L, preferences.getLong("lastUpdateTimeInSeconds"))
            assertEquals("month", preferences.get<String>("agendaGroup"))
            // A null here alone would also hold for a missing field, hence the hasField check that
            // follows.
            assertNull(preferences.get<String>("imioDirectoryOrganizationTypeKey"))
            assertTrue(realm.schema.get("AppPreferences")!!.hasField("imioDirectoryOrganizationTypeKey"))
            assertTrue(realm.schema.get("Sheet")!!.hasField("occurrences"))
            assertFalse(realm.schema.get("Sheet")!!.hasField("timeStart"))
            assertTrue(realm.schema.get("SheetOccurrence")!!.hasField("dateStart"))
            assertTrue(realm.schema.get("MessageState")!!.hasField("seen"))
        }
        // Cleared before the upgrade, so true here can only come from the upgrade.
        assertTrue(TestApp.app.myPreferenceManager.needsResync())
    }

    @Test
    fun theAppsDaoSeesAFavoriteMigratedFromVersion35() {
        val configuration = appConfiguration("migration-favorite.realm")
        Realm.deleteRealm(configuration)
        // An old file at version 35, so only the step up to the app's version runs when the app
        // configuration opens it.
        DynamicRealm.getInstance(RealmConfiguration.Builder().name("migration-favorite.realm").schemaVersion(35).build()).use { realm ->
            realm.executeTransaction {
                for (name in listOf("AppPreferences", "Sheet", "Favorite")) it.schema.create(name)
                val sheet = it.createObject("Sheet").apply { set("id", "101") }
                // The favourite for user 0 points at sheet 101; after the upgrade the DAO must
                // reach that sheet through the favourite's link.
                it.createObject("Favorite").apply { set("userId", 0L); set("type", Favorite.sheetType()); set("typeId", "101"); set("sheet", sheet) }
            }
        }

        Realm.getInstance(configuration).use { realm ->
            assertEquals("101", AppDao(realm).favoriteDao().findAllFor(0L).findFirst()?.sheet?.id)
        }
    }

    @Test
    fun realmHelperRunsTransactionsOnTheAppsDatabase() {
        // Set to true by the async success callback and later expected to be false again, so it
        // records which callbacks ran last.
        var succeeded = false
        RealmHelper.runTransaction(
            writeTransaction = { dao -> dao.realm.copyToRealm(Sheet(id = "helper-1", title = "Async")) },
            successCallback = { succeeded = true },
            transactionName = "test"
        )
        // The write is asynchronous, so the test waits for its success callback before reading.
        TestApp.idleUntil { succeeded }
        var title: String? = null
        // The instance is closed after the block, so only the plain title string is carried out of
        // it.
        RealmHelper.startAndCloseRealmInstance { dao -> title = dao.sheetDao().findById("helper-1")?.title }
        assertEquals("Async", title)

        var error: Throwable? = null
        runBlocking {
            // Inside runBlocking this call suspends until its transaction is done; its success
            // callback sets succeeded back to false.
            RealmHelper.startAndCloseRealmInstanceTransactionAwait(
                { dao -> dao.sheetDao().findById("helper-1")!!.title = "Awaited" },
                successCallback = { succeeded = false }
            )
            // A throwing transaction must reach errorCallback and not successCallback, which is
            // why succeeded is expected to stay false.
            RealmHelper.startAndCloseRealmInstanceTransactionAwait(
                { _ -> throw IllegalStateException("failed") },
                successCallback = { succeeded = true },
                errorCallback = { error = it }
            )
        }
        assertFalse(succeeded)
        assertEquals("failed", error?.message)
        // Reading again shows the first awaited transaction was committed even though the second
        // one failed.
        RealmHelper.startAndCloseRealmInstance { dao -> title = dao.sheetDao().findById("helper-1")?.title }
        assertEquals("Awaited", title)
    }
}
