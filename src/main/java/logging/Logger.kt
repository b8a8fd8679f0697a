/*
 * Each tag call builds a Tagged wrapper. Its methods pass the message to Timber under that tag at
 * info, debug or error level.
 */
package logging

import timber.log.Timber

/** The app's log: `Logger.tag(tag).log(message)`, over Timber. */
object Logger {
    fun tag(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun log(message: String) = Timber.tag(tag).i(message)
        fun debug(message: String) = Timber.tag(tag).d(message)
        fun error(message: String) = Timber.tag(tag).e(message)
    }
}
