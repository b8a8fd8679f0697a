// Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin, realm-android-library's
// kotlin-extensions): executeTransactionAwait.
package io.realm.kotlin

import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Runs the transaction in context (a background dispatcher by default) on an instance of its own
 * for this Realm's configuration, and returns once it is committed. An exception thrown by the
 * transaction cancels it and is rethrown here.
 */
suspend fun Realm.executeTransactionAwait(
    context: CoroutineContext = Dispatchers.IO,
    transaction: (realm: Realm) -> Unit
) {
    val configuration = configuration
    withContext(context) {
        val realm = Realm.getInstance(configuration)
        try {
            realm.executeTransaction { transaction(it) }
        } finally {
            realm.close()
        }
    }
}
