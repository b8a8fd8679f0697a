/*
 * Kinds of favourite, each with the string stored for it.
 */
package app.model

enum class FavoriteType(val value: String) {
    SHEET("sheet"),
    CATEGORY("category")
}
