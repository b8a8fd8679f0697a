// Stand-in for io.realm.RealmList (Realm Java): the list type model fields hold. Here a plain
// ArrayList; a stored object's list is the stored data itself.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        java.util.Collections.addAll(this, objects);
    }
}
