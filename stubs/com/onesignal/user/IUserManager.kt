// Stand-in for the OneSignal 5 push SDK (com.onesignal.user.IUserManager): OneSignal.User, which
// keeps the tags it is given.
package com.onesignal.user

interface IUserManager {
    val tags: Map<String, String>

    fun addTags(tags: Map<String, String>)
}
