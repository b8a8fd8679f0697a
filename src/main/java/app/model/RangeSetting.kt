/*
 * Stores a numeric range setting in Realm. Minimum, maximum, step and defaultValue are nullable,
 * so null means unset, which differs from zero.
 */
package app.model

import io.realm.RealmObject

open class RangeSetting(
        var count: Int=0,
        var enabled: Boolean=false,
        var minimum: Int?=null,
        var maximum: Int?=null,
        var step: Int?=null,
        var defaultValue: Int?=null): RealmObject()
