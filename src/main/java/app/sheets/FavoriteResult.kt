package app.sheets

/** What the occurrence dialog did, sent back to the sheet screen as an activity result. */
object FavoriteResult {
    const val requestCode = 4201
    const val extraKey = "favoriteAction"

    enum class Action {
        ADD_TO_FAVORITES,
        REMOVE_FROM_FAVORITES,
        ADD_TO_CALENDAR
    }
}
