package app.model

import io.realm.RealmObject
import java.util.Date

/**
 * A category of sheets. sortKey tells how its sheets are ordered; a category with a validCode is
 * locked until the code the user entered matches it.
 */
open class Category(
    var id: String = "",
    var parentId: String = "0",
    var title: String = "",
    var imageName: String = "",
    var imageKey: String = "",
    var iconName: String = "",
    var colorIndex: Int = 0,
    var sortOrder: Int = 0,
    var sortKey: String? = null,
    var optionValue: String = "",
    var source: String = "",
    var searchText: String = "",
    var validCode: String = "",
    var enteredCode: String = "",
    var restrictedDateStart: Date? = null,
    var restrictedDateEnd: Date? = null,
    var mapProvider: String? = null,
    var mapShowRoute: Boolean = true,
    var gpxColor: String? = null,
    var gpxUrl: String = "",
    var mapOpenDirectly: Boolean = false,
    var hadesCatId: String? = null,
    var dataHadesExpiredDate: Date? = null,
    var dataHades: String? = null,
    var hadesIsEvents: Boolean = false
) : RealmObject() {
    companion object {
        val rootCategoryId = "0"
        val allCategoryId = "all"
        val optionSortKey = "option"
        val distanceSortKey = "distance"
        val timeAscendingSortKey = "time_asc"
        val timeDescendingSortKey = "time_desc"
        val hadesType = "hades"
    }
}
