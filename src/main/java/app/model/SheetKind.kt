/*
 * Lists the two sheet kinds and the string each one stores as Sheet.kind.
 */
package app.model

enum class SheetKind(val value: String) {
    DEFAULT("default"),
    EXTERNAL("external")
}
