package app.model

/** The screens' name for the Realm "Sheet". */
typealias Sheet2 = Sheet
