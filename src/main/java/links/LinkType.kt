package links

/** The values of a link's type (the "linkType" extra of a notification or an intent). */
object LinkType {
    const val home = "home"
    const val sheet = "sheet"
    const val game = "game"
    const val item = "item"
    const val announcement = "announcement"
    const val survey = "survey"
}
