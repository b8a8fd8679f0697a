/*
 * Tells whether query results can be read, meaning they are still valid and their query has
 * finished loading.
 */
package utils

import io.realm.RealmResults

object RealmUtils {
    fun isUsable(results: RealmResults<*>): Boolean = results.isValid && results.isLoaded
}
