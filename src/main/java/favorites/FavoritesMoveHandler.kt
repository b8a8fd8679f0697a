/*
 * Applies swipe and drag gestures from the favorites list to stored favorites. A swipe removes the
 * favorite behind the row through FavoriteButtons. A drag swaps two rows in the adapter's list at
 * once and writes the same swap in an asynchronous Realm transaction. Both methods read
 * adapter.items by position, so the positions they receive must refer to the list the adapter
 * currently holds.
 */
package favorites

import adapters.MixAdapter
import android.content.Context
import app.dao.AppDao
import app.commerce.helpers.FavoriteButtons
import io.realm.Realm
import java.util.Collections
import app.model.Category
import model.Favorite
import app.model.SheetInstance

class FavoritesMoveHandler(applicationContext: Context, adapter: MixAdapter, dao: AppDao) : ItemTouchAdapter {

    private val adapter: MixAdapter
    private val context: Context
    private val dao: AppDao

    init {
        context = applicationContext
        this.adapter = adapter
        this.dao = dao
    }

    override fun onItemDismiss(position: Int) {
        val item = adapter.items[position]
        // Only rows whose sheet or category is still marked favorite trigger removal; any other
        // item is ignored, and the row is not taken out of the adapter here.
        if (item is SheetInstance && item.sheet.isFavorite) {
            val occurrence = item.occurrence
            FavoriteButtons.performFavoriteAction(
                    FavoriteButtons.FavoriteAction.ACTION_REMOVE,
                    dao,
                    context,
                    Favorite.sheetType(),
                    item.sheet.id,
                    occurrence?.id
            )
        } else if (item is Category && item.isFavorite) {
            FavoriteButtons.performFavoriteAction(
                    FavoriteButtons.FavoriteAction.ACTION_REMOVE,
                    dao,
                    context,
                    Favorite.categoryType(),
                    item.id,
                    null
            )
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        val currentList = adapter.items
        if (currentList == null || currentList.size <= 1) {
            return false
        }

        // Ordering the two positions lets one bounds check cover both: a drag from 3 to 1 gives 1
        // and 3, and with 3 items index 3 is out of range, so the move is refused.
        val realFromPosition = Math.min(fromPosition, toPosition);
        val realToPosition = Math.max(fromPosition, toPosition);

        if (currentList.size <= realToPosition) {
            return false
        }

        // Source and target follow index order, not drag direction, so the lower row is always the
        // source.
        val fromItem = currentList[realFromPosition]
        val toItem = currentList[realToPosition]

        val sourceType: String
        val sourceId: String?
        val sourceSheetOccurrenceId: String?
        var targetType: String? = null
        var targetId: String? = null
        var targetSheetOccurrenceId: String? = null

        when (fromItem) {
            is SheetInstance -> {
                sourceId = fromItem.sheet.id
                sourceType = Favorite.sheetType()
                sourceSheetOccurrenceId = fromItem.occurrence?.id
            }
            is Category -> {
                sourceId = fromItem.id
                sourceType = Favorite.categoryType()
                sourceSheetOccurrenceId = null
            }
            else -> return false
        }

        // An unsupported target type leaves targetType and targetId null, so the chain below falls
        // through to return false.
        when (toItem) {
            is SheetInstance -> {
                targetId = toItem.sheet.id
                targetType = Favorite.sheetType()
                targetSheetOccurrenceId = toItem.occurrence?.id
            }
            is Category -> {
                targetId = toItem.id
                targetType = Favorite.categoryType()
                targetSheetOccurrenceId = null
            }
        }

        // It goes on only when every key is non-null; a null id on either side returns false
        // without touching the list.
        sourceType.let { fromType ->
            sourceId?.let { fromId ->
                targetType?.let { toType ->
                    targetId?.let { toId ->
                        Collections.swap(currentList, fromPosition, toPosition)
                        // For adjacent positions such as 2 and 3, swapping the two entries gives
                        // the same order that notifyItemMoved announces.
                        adapter.notifyItemMoved(fromPosition, toPosition)

                        // Only strings cross into the background transaction, because Realm
                        // objects are bound to the thread that loaded them.
                        dao.realm.executeTransactionAsync { persistMove(fromType, fromId, sourceSheetOccurrenceId,
                                toType, toId, targetSheetOccurrenceId, it) }
                        return true
                    }
                }
            }
        }

        return false
    }

    companion object {

        private fun persistMove(
            sourceType: String,
            sourceId: String?,
            sourceSheetOccurrenceId: String?,
            targetType: String,
            targetId: String?,
            targetSheetOccurrenceId: String?,
            realm: Realm
        ) {
            // A new AppDao wraps the transaction's own Realm instance, so favoriteDao().swap
            // writes inside that transaction.
            val dao = AppDao(realm)
            dao.favoriteDao().swap(
                    sourceType,
                    sourceId,
                    sourceSheetOccurrenceId,
                    targetType,
                    targetId,
                    targetSheetOccurrenceId
            )
        }
    }
}
