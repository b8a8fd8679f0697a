// Stand-in for io.realm.Realm (Realm Java), whose library loads native Android code that cannot
// run on the JVM. An in-memory database: objects live in a store per configuration name, shared
// by all instances of that name. As in Realm, getInstance on a thread returns that thread's open
// instance (counted; close() releases one count). Async work and change listeners are delivered
// on the main looper, never from within the call that starts them.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private int references = 1;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (applicationContext != null && applicationContext != application) {
            // Held in memory, the data lives as long as its process: a new application starts empty.
            RealmStore.clear();
        }
        applicationContext = application;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Opening data held at a lower schema version runs the configuration's migration over its
     * (dynamic) rows first; without a migration that is an error, as in Realm. Migrated rows of a
     * class named as a model (its simple name) then become objects of the model, with the fields
     * it has, when typed code first uses that model; rows of other classes stay dynamic.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> open = OPEN.get();
        Realm cached = open.get(configuration.getRealmFileName());
        // An instance of a store that a new application dropped (Realm.init) is not handed out again.
        if (cached != null && !cached.closed && cached.store == RealmStore.existing(configuration.getRealmFileName())) {
            cached.references++;
            return cached;
        }
        RealmStore store = RealmStore.open(configuration);
        migrateIfNeeded(configuration, store);
        Realm realm = new Realm(configuration, store);
        synchronized (RealmStore.class) {
            store.openInstances++;
        }
        open.put(configuration.getRealmFileName(), realm);
        return realm;
    }

    private static void migrateIfNeeded(RealmConfiguration configuration, RealmStore store) {
        store.writeLock.lock();
        try {
            long oldVersion = store.schemaVersion;
            long newVersion = configuration.getSchemaVersion();
            if (oldVersion > newVersion) {
                throw new IllegalArgumentException("Provided schema version " + newVersion + " is less than last set version " + oldVersion + ".");
            }
            if (oldVersion == newVersion) {
                return;
            }
            if (configuration.getMigration() == null) {
                throw new IllegalStateException("Migration is required due to the schema version changing from " + oldVersion + " to " + newVersion + ".");
            }
            DynamicRealm dynamicRealm = DynamicRealm.getInstance(configuration);
            try {
                dynamicRealm.beginTransaction();
                configuration.getMigration().migrate(dynamicRealm, oldVersion, newVersion);
                store.schemaVersion = newVersion;
                dynamicRealm.commitTransaction();
            } finally {
                dynamicRealm.close();
            }
        } finally {
            store.writeLock.unlock();
        }
    }

    static Realm openOnThisThread(String name) {
        Realm realm = OPEN.get().get(name);
        return realm != null && !realm.closed && realm.store == RealmStore.existing(name) ? realm : null;
    }

    /** Compacting needs every instance closed, as in Realm; in memory there is nothing to do. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        RealmStore store = RealmStore.existing(configuration.getRealmFileName());
        synchronized (RealmStore.class) {
            return store == null || store.openInstances == 0;
        }
    }

    /** Drops all the data of the configuration; not allowed while an instance is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (RealmStore.class) {
            RealmStore store = RealmStore.existing(configuration.getRealmFileName());
            if (store == null) {
                return false;
            }
            if (store.openInstances > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + configuration.getRealmFileName());
            }
            RealmStore.remove(store.name);
            return true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        Map<String, Realm> open = OPEN.get();
        if (open.get(configuration.getRealmFileName()) == this) {
            open.remove(configuration.getRealmFileName());
        }
        closeInstance();
    }

    // Queries ---------------------------------------------------------------------------------//

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    // Transactions ----------------------------------------------------------------------------//

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        inTransaction(() -> transaction.execute(this));
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * The transaction runs later on the main looper, on an instance of its own (the main
     * thread's), then onSuccess or onError is called there. A failure without onError is thrown
     * there.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess, final Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final RealmConfiguration configuration = this.configuration;
        RealmStore.post(() -> {
            Throwable failure = null;
            Realm realm = Realm.getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            } finally {
                realm.close();
            }
            if (failure == null) {
                if (onSuccess != null) {
                    onSuccess.onSuccess();
                }
            } else if (onError != null) {
                onError.onError(failure);
            } else {
                throw new RuntimeException("Async transaction failed", failure);
            }
        });
    }

    // Writing objects -------------------------------------------------------------------------//

    /** Stores the object and the unmanaged objects it links to; the given instance becomes the stored one. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        checkNotNull(object);
        return (E) store.adopt(object, false, new IdentityHashMap<>(), this);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            out.add(copyToRealm(o));
        }
        return out;
    }

    /**
     * Like copyToRealm, but an object whose class has an "id" field (its primary key) and whose
     * id is stored already updates the stored object, which is returned.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkNotNull(object);
        return (E) store.adopt(object, true, new IdentityHashMap<>(), this);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E o : objects) {
            out.add(copyToRealmOrUpdate(o));
        }
        return out;
    }

    public void insert(RealmObject object) {
        copyToRealm(object);
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    /** An unmanaged deep copy, detached from later changes. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || object.store == null || !object.isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        RealmObject source = object.placeholder ? object.target : object;
        return (E) detach(source, new IdentityHashMap<>());
    }

    private static Object detach(Object value, Map<Object, Object> done) {
        if (value instanceof RealmObject) {
            Object copy = done.get(value);
            if (copy != null) {
                return copy;
            }
            copy = RealmStore.newInstance(value.getClass());
            done.put(value, copy);
            for (java.lang.reflect.Field f : RealmStore.fields(value.getClass())) {
                RealmStore.set(f, copy, detach(RealmStore.get(f, value), done));
            }
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> copy = new RealmList<>();
            for (Object e : (RealmList<?>) value) {
                copy.add(detach(e, done));
            }
            return copy;
        }
        return value;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        checkInTransaction();
        store.deleteAll();
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }
}
