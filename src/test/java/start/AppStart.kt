package start

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.search.QueryBuilder
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.squareup.picasso.Picasso
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testing.TestApp
import java.io.File
import java.time.Duration

/**
 * The start command (README): the backend stand-in, then the manifest's launcher as a user opens
 * it; a PNG of each screen it reaches goes to target/screens/. Options: -Dlanguage=en (else the
 * language dialog is answered with its first entry), -DlinkType=sheet -DlinkId=101 (the extras a
 * notification sends).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val dir = File("target/screens").apply { mkdirs() }

    private fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${File(dir, "$name.png").absolutePath}")
    }

    @Test
    fun start() {
        val server = TestApp.startBackend()
        println("backend stand-in: ${server.url}")
        System.getProperty("language")?.let { TestApp.app.myPreferenceManager.setLanguage(918, it) }
        val linkType = System.getProperty("linkType")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, AppActivity.newIntent(TestApp.app, linkType, System.getProperty("linkId"))
            .setClass(TestApp.app, SplashActivity::class.java)).setup().get()
        shot(splash.window.decorView, "1-splash")

        var next: android.content.Intent? = null
        TestApp.idleUntil(60000) {
            next = shadowOf(splash).nextStartedActivity
            next != null || ShadowDialog.getLatestDialog() is MaterialDialog
        }
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.let { dialog ->
            shot(splash.window.decorView, "2-loading")
            shot(dialog.window!!.decorView, "2-language")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestApp.idleUntil(60000) { shadowOf(splash).nextStartedActivity.also { next = it } != null }
        }

        val main = Robolectric.buildActivity(AppActivity::class.java, next).setup()
        // The screen once its files are downloaded and Picasso's loads are done (its batches and
        // fade-ins take 200 ms of the looper's clock).
        TestApp.idleUntil(60000) { QueryBuilder.pendingDownloads(main.get().dao.realm).count() == 0L }
        val loads = Picasso::class.java.getDeclaredField("targetToAction").apply { isAccessible = true }.get(Picasso.get()) as Map<*, *>
        TestApp.idleUntil(60000) { loads.isEmpty().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) } }
        shot(main.get().window.decorView, if (linkType == null) "3-main" else "3-link-$linkType")
        server.stop()
    }
}
