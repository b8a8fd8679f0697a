package backpress

/** A screen that handles the back button itself: true when it did. */
interface BackPressAware {
    fun handleBackPressed(): Boolean
}
