package app.dao

import app.model.CartItem
import app.model.Category
import app.model.Sheet
import app.model.SheetVariationOption
import app.model.VariationChoice
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import model.Favorite
import models.Invoice
import java.util.Date

/** The screens' access to the Realm data: one small DAO per model, each on the same Realm. */
class AppDao(val realm: Realm) {
    fun sheetDao() = SheetDao(realm)
    fun categoryDao() = CategoryDao(realm)
    fun favoriteDao() = FavoriteDao(realm)
    fun cartDao() = CartDao(realm)
    fun userDao() = UserDao(realm)
}

class SheetDao(private val realm: Realm) {
    fun findBySheetId(id: String): RealmQuery<Sheet> = realm.where(Sheet::class.java).equalTo("id", id)

    fun find(id: String): Sheet? = findBySheetId(id).findFirst()

    fun querySheetExternal(): RealmQuery<Sheet> = realm.where(Sheet::class.java).equalTo("kind", app.model.SheetKind.EXTERNAL.value)

    fun setMoveCount(sheetId: String, moveCount: Int) {
        find(sheetId)?.apply { this.moveCount = moveCount; isStarted = true }
    }

    fun completeSheet(sheetId: String, moveCount: Int) {
        find(sheetId)?.apply { this.moveCount = moveCount; isCompleted = true }
    }
}

class CategoryDao(private val realm: Realm) {
    fun findById(id: String): Category? = realm.where(Category::class.java).equalTo("id", id).findFirst()

    fun setValidCode(categoryId: String, code: String) {
        findById(categoryId)?.validCode = code
    }

    fun setEnteredCode(categoryId: String, code: String) {
        findById(categoryId)?.enteredCode = code
    }

    fun queryCategorySourceExternal(): RealmQuery<Category> =
        realm.where(Category::class.java).equalTo("source", app.model.SheetKind.EXTERNAL.value)

    fun queryCategoryWithDataExpiredDate(): RealmQuery<Category> =
        realm.where(Category::class.java).lessThan("dataHadesExpiredDate", Date())

    fun queryCategoryChildrenTypeHadesWithDataExpiredDate(): RealmQuery<Category> =
        queryCategoryWithDataExpiredDate().isNotNull("hadesCatId")
}

/** Favourites of the current user (the stored user, or 0 when nobody is logged in). */
class FavoriteDao(private val realm: Realm) {
    private fun userId() = UserDao(realm).query().findFirst()?.id ?: 0L

    fun queryFavorite(userId: Long, type: String, typeId: String, subtype: String?): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).equalTo("type", type)
            .equalTo("typeId", typeId).equalTo("sheetOccurrenceId", subtype)

    fun findAllFor(userId: Long): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).sort("position", Sort.ASCENDING)

    fun addFavorite(type: String, typeId: String, subtype: String?) {
        val userId = userId()
        if (queryFavorite(userId, type, typeId, subtype).findFirst() != null) return
        realm.copyToRealm(
            Favorite(
                userId, type, typeId, subtype, findAllFor(userId).count().toInt(),
                if (type == Favorite.sheetType()) SheetDao(realm).find(typeId) else null,
                if (type == Favorite.categoryType()) CategoryDao(realm).findById(typeId) else null
            )
        )
    }

    fun removeFavorite(type: String, typeId: String, subtype: String?) {
        queryFavorite(userId(), type, typeId, subtype).findAll().deleteAllFromRealm()
    }

    /** Exchanges the stored positions of two favourites. */
    fun swap(sourceType: String, sourceId: String?, sourceOccurrenceId: String?,
             targetType: String, targetId: String?, targetOccurrenceId: String?) {
        val source = queryFavorite(userId(), sourceType, sourceId ?: return, sourceOccurrenceId).findFirst() ?: return
        val target = queryFavorite(userId(), targetType, targetId ?: return, targetOccurrenceId).findFirst() ?: return
        source.position = target.position.also { target.position = source.position }
    }
}

class CartDao(private val realm: Realm) {
    fun items(): RealmQuery<CartItem> = realm.where(CartItem::class.java).greaterThan("quantity", 0)

    /** Sets the sheet's cart row to the quantity and options given, creating it when missing. */
    fun replaceOptions(sheetId: String, quantity: Int, optionsIds: List<Long>) {
        val item = realm.where(CartItem::class.java).equalTo("sheetId", sheetId).findFirst()
            ?: realm.copyToRealm(CartItem(sheetId, SheetDao(realm).find(sheetId)))
        item.quantity = quantity
        item.cartItemVariationOptions.clear()
        optionsIds.forEach { id ->
            val option = realm.where(SheetVariationOption::class.java).equalTo("identifier", id).findFirst()
            item.cartItemVariationOptions.add(realm.copyToRealm(VariationChoice(id, option)))
        }
    }

    fun clear() {
        realm.where(CartItem::class.java).findAll().deleteAllFromRealm()
    }
}

class UserDao(private val realm: Realm) {
    fun query(): RealmQuery<Invoice> = realm.where(Invoice::class.java)

    fun updateEmail(id: Long, email: String) {
        query().equalTo("id", id).findFirst()?.email = email
    }

    fun deleteAll() {
        query().findAll().deleteAllFromRealm()
    }
}

