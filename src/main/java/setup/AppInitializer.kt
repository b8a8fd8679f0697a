package setup

import android.app.Application
import timber.log.Timber

/** First step of the application's start: plants the log tree once per process. */
object AppInitializer {
    fun initialize(application: Application) {
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
