package interfaces

/** A screen that the toolbar's share action asks to share its content. */
interface ShareableFragment {
    fun share()
}
