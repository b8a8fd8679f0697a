package model

import io.realm.RealmObject

// Parts of a sheet's screen layout that the Realm accessor contracts (io.realm.k3_2,
// app_model_ScreenRealmProxyInterface) name.
open class Item(var id: String = "", var title: String = "") : RealmObject()

open class Layer(var id: String = "", var title: String = "") : RealmObject()

open class Logo(var id: String = "", var title: String = "") : RealmObject()

open class Preset(var id: String = "", var title: String = "") : RealmObject()

open class Section(var id: String = "", var title: String = "") : RealmObject()
