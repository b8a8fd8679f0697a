package testing

import android.content.Intent
import android.os.AsyncTask
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.github.kittinunf.fuel.core.FuelManager
import java.util.concurrent.ThreadPoolExecutor
import android.os.Looper
import androidx.core.content.FileProvider
import app.base.BaseApplication
import backend.BackendRoute
import backend.BackendServer
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import com.lesscouts.janu.R

/**
 * Runs the app as a user starts it, against the backend stand-in on 127.0.0.1: the launcher
 * downloads app 918 and opens the main screen.
 */
object TestApp {
    private var server: BackendServer? = null
    private val launched = mutableListOf<AppActivity>()

    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication

    /** A fresh backend stand-in (its data as shipped); each test's application starts with an empty database. */
    fun startBackend(): BackendServer {
        server?.stop()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // FileProvider keeps the first application's folders across tests: each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return BackendServer.start(0).also { server = it; BackendRoute.install(it.port) }
    }

    /** Lets the main looper and the background work run until done() holds. */
    fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** The launcher in the given language, through the download, to the main screen. */
    fun launch(language: String = "fr", extras: Intent.() -> Unit = {}): AppActivity {
        if (server == null) startBackend()
        app.myPreferenceManager.setLanguage(918, language)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().apply(extras)).setup().get()
        var next: Intent? = null
        idleUntil { next = shadowOf(splash).nextStartedActivity; next?.component?.className == AppActivity::class.java.name }
        val activity = Robolectric.buildActivity(AppActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.also { launched += it }
    }

    /**
     * Ends a test: the launched screens are destroyed (their timers stop), the backend stand-in stops, and the
     * requests and tasks still running finish with their results delivered here, so that none of them writes
     * into the next test's app.
     */
    fun settle() {
        launched.forEach { (it.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED }
        launched.clear()
        server?.stop()
        server = null
        val pools = listOf(FuelManager.instance.executorService, AsyncTask.THREAD_POOL_EXECUTOR).filterIsInstance<ThreadPoolExecutor>()
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pools.all { it.activeCount == 0 && it.queue.isEmpty() }) {
                Thread.sleep(50)
                if (shadowOf(Looper.getMainLooper()).isIdle && pools.all { it.activeCount == 0 }) return
            }
            Thread.sleep(20)
        }
    }

    /**
     * The last dialog shown, passing over those the app shows by itself at any time: the login offer
     * (15 s after the start while nobody is logged in) and the untitled progress of the pending downloads.
     */
    fun latestDialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
        val title = shadowOf(it).title?.toString().orEmpty()
        title != app.getString(R.string.connection) && (title.isNotEmpty() || shadowOf(it).message?.toString() != app.getString(R.string.pleas_wait))
    }
}
