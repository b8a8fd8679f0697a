/*
 * Binds and toggles a floating favorite button for an item identified by a type, an id and an
 * optional subtype. Binding checks whether the current user already has the item as a favorite,
 * colors the button and installs a click handler. A click reads that state again, recolors and
 * animates the button at once, then writes the add or remove in an asynchronous Realm transaction.
 * Favorite notifications are refreshed only after that write succeeds. The same type, id and
 * subtype triple is used for the read and the write.
 */
package app.commerce.helpers

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import app.dao.AppDao
import com.mirivia.app720.app.AppActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lesscouts.janu.R
import io.realm.Realm

object FavoriteButtons {

    enum class FavoriteAction {
        ACTION_ADD,
        ACTION_REMOVE
    }

    fun favoriteColor(context: Context, isFavorite: Boolean): Int {
        return ContextCompat.getColor(
            context,
            if (isFavorite) R.color.floating_favorite_checked
            else R.color.floating_unchecked
        )
    }

    fun bindFavoriteButton(
        floatingActionButtonFavorite: FloatingActionButton,
        activity: AppActivity,
        isDisplayable: Boolean,
        type: String,
        typeId: String,
        subtype: String?
    ) {
        // When not displayable, the button is hidden and gets no listener or color.
        if (isDisplayable) {
            floatingActionButtonFavorite.setOnClickListener {
                onFavoriteClick(
                    activity,
                    floatingActionButtonFavorite,
                    type,
                    typeId,
                    subtype,
                    it
                )
            }
            val isFavorite = activity.dao.favoriteDao().queryFavorite(
                activity.dao.userDao().currentUserId(),
                type,
                typeId,
                subtype
            ).findFirst() != null
            floatingActionButtonFavorite.setColorFilter(favoriteColor(activity, isFavorite))
            floatingActionButtonFavorite.setVisibility(View.VISIBLE)
        } else {
            floatingActionButtonFavorite.setVisibility(View.GONE)
        }
    }

    private fun onFavoriteClick(
        activity: AppActivity,
        floatingActionButtonFavorite: FloatingActionButton,
        type: String,
        typeId: String,
        subtype: String?,
        v: View
    ) {
        toggleFavorite(
            activity,
            activity.dao,
            floatingActionButtonFavorite,
            activity.dao.userDao().currentUserId(),
            type,
            typeId,
            subtype
        )
    }

    fun toggleFavorite(
        context: Context,
        dao: AppDao,
        floatingActionButtonFavorite: FloatingActionButton,
        userId: Long,
        type: String,
        typeId: String,
        subtype: String?
    ) {
        // The state is read again on each click rather than kept from binding, so repeated taps
        // alternate between add and remove.
        val favorite: Boolean = dao.favoriteDao().queryFavorite(
            userId,
            type,
            typeId,
            subtype
        ).findFirst() != null

        // The color shows the new state before the write has run. No error callback is given, so a
        // failed transaction leaves this color in place.
        floatingActionButtonFavorite.setColorFilter(favoriteColor(context, !favorite))
        if (!favorite) {
            YoYo.with(Techniques.BounceIn)
                .duration(300)
                .playOn(floatingActionButtonFavorite)
        }

        val favoriteAction =
            if (favorite) FavoriteAction.ACTION_REMOVE else FavoriteAction.ACTION_ADD
        // Only the application context goes to the success callback. That callback runs after the
        // asynchronous write, so it does not hold the screen's context.
        val applicationContext = context.applicationContext
        performFavoriteAction(favoriteAction, dao, applicationContext, type, typeId, subtype)
    }

    fun performFavoriteAction(
        favoriteAction: FavoriteAction,
        dao: AppDao,
        applicationContext: Context,
        type: String,
        typeId: String,
        subtype: String?
    ) {
        // The transaction body runs on a Realm background thread with its own Realm instance, and
        // OnSuccess is delivered back on the calling thread's looper.
        dao.realm.executeTransactionAsync({ realm ->
            applyFavoriteAction(favoriteAction, type, typeId, subtype, realm)
        }, Realm.Transaction.OnSuccess {
            refreshFavoriteNotifications(applicationContext)
        })
    }

    private fun applyFavoriteAction(
        favoriteAction: FavoriteAction,
        type: String,
        typeId: String,
        subtype: String?,
        realm: Realm
    ) {
        when (favoriteAction) {
            FavoriteAction.ACTION_ADD -> {
                // A new AppDao wraps the transaction's realm because the caller's dao is tied to
                // another thread and cannot be used inside the asynchronous body.
                AppDao(realm).favoriteDao().addFavorite(type, typeId, subtype)
            }

            FavoriteAction.ACTION_REMOVE -> {
                AppDao(realm).favoriteDao().removeFavorite(type, typeId, subtype)
            }
        }
    }

    private fun refreshFavoriteNotifications(applicationContext: Context) {
        RealmHelper.startAndCloseRealmInstance { dao ->
            FavoriteNotificationHelper.refreshFavoriteNotifications(applicationContext, dao)
        }
    }
}
