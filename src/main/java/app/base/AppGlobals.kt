package app.base

/** Process-wide values set at start-up. legacyData holds data left by an older install, if any. */
object AppGlobals {
    var legacyData: Any? = null
}
