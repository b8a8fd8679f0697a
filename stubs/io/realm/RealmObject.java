// Stand-in for io.realm.RealmObject (Realm Java): the base class of the app's models. A model
// instance is managed once a Realm stores it; the stored instance itself is what queries return.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RealmObject {
    // Package state, kept out of the model's own fields (those are read up to this class).
    RealmStore store;
    BaseRealm realm;
    boolean deleted;
    // An object returned by findFirstAsync: a stand-in until the query has run on the main
    // looper; then target is the object found (or null when none matched).
    boolean placeholder;
    boolean loaded = true;
    RealmObject target;

    BaseRealm listenerRealm;
    private List<RealmObjectChangeListener<RealmObject>> listeners;
    private Map<String, Object> lastSnapshot;
    private boolean reportedDeleted;

    public RealmObject() {
    }

    /** False once deleted, and for an async result that is not loaded or matched nothing. */
    public final boolean isValid() {
        if (placeholder) {
            return loaded && target != null && target.isValid();
        }
        return store == null || !deleted;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** The open Realm of this thread for the object's data; null for an unmanaged object. */
    public Realm getRealm() {
        if (store == null) {
            return null;
        }
        if (this instanceof DynamicRealmObject) {
            throw new IllegalStateException("the Realm of a DynamicRealmObject is a DynamicRealm");
        }
        if (!isValid()) {
            throw new IllegalStateException("the object is deleted or not loaded");
        }
        Realm open = Realm.openOnThisThread(store.name);
        if (open != null) {
            return open;
        }
        realm.checkOpen();
        return (Realm) realm;
    }

    public final void deleteFromRealm() {
        if (placeholder) {
            if (target == null) {
                throw new IllegalStateException("the async query found no object");
            }
            target.deleteFromRealm();
            return;
        }
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        store.delete(this);
    }

    /**
     * The listener is called on the main looper after a commit that changed a field of this
     * object (or deleted it), never from within this call. For a findFirstAsync result it is
     * first called once the query has run, with a null change set, and gets the object found.
     */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (store == null) {
            throw new IllegalArgumentException("Only RealmObjects managed by Realm can be observed.");
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add((RealmObjectChangeListener<RealmObject>) listener);
        if (listenerRealm == null) {
            listenerRealm = realm;
            RealmObject observed = placeholder ? target : this;
            lastSnapshot = observed == null ? null : RealmStore.snapshot(observed);
            store.register(this);
        }
    }

    public final void removeAllChangeListeners() {
        if (listeners != null) {
            listeners.clear();
        }
        if (store != null) {
            store.unregister(this);
        }
        listenerRealm = null;
    }

    // Async loading and notification (main looper) ------------------------------------------//

    void startAsyncLoad(BaseRealm realm, java.util.function.Supplier<Object> query) {
        this.store = realm.store;
        this.realm = realm;
        this.placeholder = true;
        this.loaded = false;
        RealmStore.post(() -> {
            if (realm.isClosed()) {
                return;
            }
            target = (RealmObject) query.get();
            loaded = true;
            if (target != null) {
                copyFieldsFrom(target);
                lastSnapshot = RealmStore.snapshot(target);
            }
            fire(target != null ? target : this, null);
        });
    }

    private void copyFieldsFrom(RealmObject source) {
        for (java.lang.reflect.Field f : RealmStore.fields(getClass())) {
            RealmStore.set(f, this, RealmStore.get(f, source));
        }
    }

    void notifyIfChanged() {
        if (listenerRealm == null || listenerRealm.isClosed()) {
            store.unregister(this);
            return;
        }
        RealmObject observed = placeholder ? target : this;
        if (!loaded || observed == null || reportedDeleted) {
            return;
        }
        if (observed.deleted) {
            reportedDeleted = true;
            fire(observed, new Changes(new String[0], true));
            return;
        }
        Map<String, Object> now = RealmStore.snapshot(observed);
        List<String> changed = lastSnapshot == null ? new ArrayList<>(now.keySet()) : RealmStore.changedFields(lastSnapshot, now);
        lastSnapshot = now;
        if (changed.isEmpty()) {
            return;
        }
        if (placeholder) {
            copyFieldsFrom(observed);
        }
        fire(observed, new Changes(changed.toArray(new String[0]), false));
    }

    private void fire(RealmObject object, ObjectChangeSet changes) {
        if (listeners == null) {
            return;
        }
        for (RealmObjectChangeListener<RealmObject> l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) {
                l.onChange(object, changes);
            }
        }
    }

    private static final class Changes implements ObjectChangeSet {
        private final String[] fields;
        private final boolean deleted;

        Changes(String[] fields, boolean deleted) {
            this.fields = fields;
            this.deleted = deleted;
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public String[] getChangedFields() {
            return fields.clone();
        }

        @Override
        public boolean isFieldChanged(String fieldName) {
            for (String f : fields) {
                if (f.equals(fieldName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
