package interfaces

/** A screen that gives the toolbar its title, and tells when it should leave the back stack. */
interface ToolbarTitleProvider {
    fun toolbarTitle(): String
    fun shouldPopBackStack(): Boolean
}
