/*
 * A Robolectric test seeds cache files, old database files, external directories and Realm
 * records, then runs app.onCreate again. It checks that startup deletes the files, sets the resync
 * flag, removes external sheets and categories, and clears only expired category data.
 */
package app.base

import android.os.Environment
import app.model.Category
import app.model.Sheet
import app.model.SheetKind
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BaseApplicationTest {

    /**
     * Opens the default Realm for one block and closes it afterwards.
     */
    private fun <T> read(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    @Test
    fun startUpCleansOldFilesAndRunsTheInitTransaction() {
        TestApp.startBackend()
        val app = TestApp.app
        val cached = File(app.cacheDir, "cached.png").apply { writeText("x") }
        val oldDb = app.getDatabasePath("App360").apply { parentFile!!.mkdirs(); writeText("db") }
        val oldWal = app.getDatabasePath("App360-wal").apply { writeText("wal") }
        val logo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo").apply { mkdirs() }
        val tmp = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp").apply { mkdirs() }
        // Starting from false proves that onCreate is what sets the flag checked below.
        app.myPreferenceManager.setNeedsResync(false)
        read { realm ->
            realm.executeTransaction {
                it.copyToRealm(Sheet(id = "external", kind = SheetKind.EXTERNAL.value))
                it.copyToRealm(Sheet(id = "own", title = "Own"))
                it.copyToRealm(Category(id = "external-category", source = SheetKind.EXTERNAL.value))
                // An expiry of Date(0) is in the past, so this category's data should be cleared.
                // The next one expires a day later (86400000 ms), so its data must stay.
                it.copyToRealm(Category(id = "hades", hadesCatId = "h1", dataHadesExpiredDate = Date(0), dataHades = "{}"))
                it.copyToRealm(Category(id = "later", dataHadesExpiredDate = Date(System.currentTimeMillis() + 86400000), dataHades = "{}"))
            }
        }

        app.onCreate()
        // Cleanup finishes asynchronously, so the test waits until the external sheet is gone
        // before asserting.
        TestApp.idleUntil { read { it.where(Sheet::class.java).equalTo("id", "external").count() == 0L } }

        assertFalse(cached.exists())
        assertFalse(oldDb.exists())
        assertFalse(oldWal.exists())
        assertFalse(logo.exists())
        assertFalse(tmp.exists())
        assertTrue(app.myPreferenceManager.needsResync())
        read { realm ->
            assertEquals("Own", realm.where(Sheet::class.java).equalTo("id", "own").findFirst()?.title)
            assertNull(realm.where(Category::class.java).equalTo("id", "external-category").findFirst())
            val hades = realm.where(Category::class.java).equalTo("id", "hades").findFirst()!!
            assertNull(hades.dataHadesExpiredDate)
            assertNull(hades.dataHades)
            assertEquals("{}", realm.where(Category::class.java).equalTo("id", "later").findFirst()?.dataHades)
        }
    }
}
