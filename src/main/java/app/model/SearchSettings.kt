package app.model

/** How search results are ordered: the preferences' searchSortType. */
class SearchSettings {
    enum class SearchMode(val value: String) {
        SORTED_BY_ALPHA("alpha"),
        SORTED_BY_DISTANCE("distance")
    }
}
