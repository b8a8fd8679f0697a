/*
 * Wraps access to the default Realm so callers work through an AppDao and never handle the
 * instance themselves. Each method opens its own instance and closes it when the work ends: right
 * away for a synchronous job, in the completion callbacks of an asynchronous transaction, or after
 * a suspending transaction returns. Failures are logged under this object's tag, and the two
 * transaction variants also pass them to an optional error callback.
 */
package app.commerce.helpers

import app.dao.AppDao
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import logging.Logger

object RealmHelper {
    private val TAG = RealmHelper::class.java.simpleName

    /**
     * Runs job on the calling thread. Any Exception from opening Realm or from job is logged and
     * swallowed, so the caller cannot tell success from failure. The AppDao must not be kept after
     * job returns, because its Realm is closed.
     */
    fun startAndCloseRealmInstance(job: (AppDao) -> Unit){
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            job(AppDao(realm))
        } catch (e: Exception){
            Logger.tag(TAG).error(e.localizedMessage ?: e.message ?: "Error")
        } finally {
            realm?.close()
        }
    }

    fun runTransaction(writeTransaction: (AppDao) -> Unit,
                                successCallback:(() -> Unit)? = null,
                                errorCallback: ((Throwable) -> Unit)? = null,
                                transactionName: String? = null
                                ){
        // The instance stays open until one of the completion callbacks runs, so it is closed
        // there instead of in a finally block.
        val realm = Realm.getDefaultInstance()
        // A transactionName of "orders" logs "async - orders - success". A null transactionName
        // logs "async - success".
        val databaseName = transactionName?.let { "$it - " } ?: ""

        // writeTransaction gets the Realm passed to the async block, not the outer realm instance.
        realm.executeTransactionAsync({
            writeTransaction(AppDao(it))
        }, {
            //successCallback
            Logger.tag(TAG).debug("async - ${databaseName}success")
            realm.close()
            successCallback?.invoke()
        }, {
            //errorCallback
            Logger.tag(TAG).error("async - $databaseName${it.message}")
            realm.close()
            errorCallback?.invoke(it)
        })
    }

    suspend fun startAndCloseRealmInstanceTransactionAwait(writeTransaction: (AppDao) -> Unit,
                                                           successCallback:(() -> Unit)? = null,
                                                           errorCallback: ((Throwable) -> Unit)? = null,
                                                           transactionName: String? = null
                                                           ){
        val realm = Realm.getDefaultInstance()
        val databaseName = transactionName?.let { "$it - " } ?: ""

        // The failure is captured as a value, so logging, closing and the callbacks happen outside
        // the try, and an exception thrown by a callback is not caught here.
        val exception = try {
            realm.executeTransactionAwait {
                writeTransaction(AppDao(it))
            }
            null
        } catch (e: Exception){
            e
        }
        // On failure the method returns early, so the success log and successCallback run only
        // when the transaction completed.
        exception?.let {
            Logger.tag(TAG).error("async - $databaseName${it.message}")
            realm.close()
            errorCallback?.invoke(it)
            return
        }
        Logger.tag(TAG).debug("async - ${databaseName}success")
        realm.close()
        successCallback?.invoke()
    }
}
