package app.search

import app.model.ImageFile
import io.realm.Realm
import io.realm.RealmQuery

object QueryBuilder {
    /** The image file of an owner (sheet, category, ad...) for one image type and key. */
    fun queryImageFile(realm: Realm, type: Int, ownerId: String, imageKey: String?): RealmQuery<ImageFile> =
        realm.where(ImageFile::class.java).equalTo("type", type).equalTo("ownerId", ownerId)
            .equalTo("imageKey", imageKey ?: "")

    /** Image files recorded but not downloaded yet. */
    fun pendingDownloads(realm: Realm): RealmQuery<ImageFile> =
        realm.where(ImageFile::class.java).equalTo("downloaded", false)
}
