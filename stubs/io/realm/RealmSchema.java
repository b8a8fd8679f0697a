// Stand-in for io.realm.RealmSchema (Realm Java): the classes of a Realm as a migration sees them.
package io.realm;

import java.util.ArrayList;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Null when the class does not exist. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schemas.get(className);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schemas.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema schema = new RealmObjectSchema(store, className);
            store.schemas.put(className, schema);
            store.rows.put(className, new ArrayList<>());
            return schema;
        }
    }
}
