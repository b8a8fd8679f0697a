/*
 * Gives the app one FavoriteStore, created lazily on its first request.
 */
package com.mirivia.app720

import app.base.BaseApplication

/** The manifest's application. */
class MyApplication : BaseApplication() {
    private val store: FavoriteStore by lazy { FavoriteStore(this) }

    fun getFavoriteStore(): FavoriteStore = store
}
