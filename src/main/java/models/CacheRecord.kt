package models

import io.realm.RealmObject

/** A file kept in the cache directory; with none recorded, the cache is cleared at start. */
open class CacheRecord(
    var path: String = ""
) : RealmObject()
