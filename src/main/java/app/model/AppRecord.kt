package app.model

import io.realm.RealmObject

/** A downloaded app: installed once installedDate (seconds) is set. */
open class AppRecord(
    var appId: Long = 0,
    var language: String = "",
    var installedDate: Long = 0,
    var checksum: String? = null
) : RealmObject()
