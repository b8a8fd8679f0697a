// Stand-in for io.realm.RealmObjectChangeListener (Realm Java).
package io.realm;

public interface RealmObjectChangeListener<T extends RealmObject> {
    /** changeSet is null for the first call after a findFirstAsync query has loaded. */
    void onChange(T t, ObjectChangeSet changeSet);
}
