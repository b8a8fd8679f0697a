// Stand-in for io.realm.BaseRealm (Realm Java): what Realm and DynamicRealm share. One write
// transaction at a time per store (others wait); a commit notifies listeners on the main looper.
// The in-memory stand-in cannot undo writes: cancelTransaction ends the transaction and keeps
// what was written.
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final RealmStore store;
    boolean closed;
    private boolean inTransaction;

    BaseRealm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** The schema version of the data. */
    public long getVersion() {
        return store.schemaVersion;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getRealmFileName());
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commit(this);
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public void cancelTransaction() {
        commitTransaction();
    }

    /** The data is shared and always current, so there is nothing to advance. */
    /** Runs body in a transaction: committed when it returns, cancelled when it throws. */
    void inTransaction(Runnable body) {
        beginTransaction();
        try {
            body.run();
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void refresh() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    @Override
    public abstract void close();

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void closeInstance() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.unregisterAll(this);
        synchronized (RealmStore.class) {
            store.openInstances--;
        }
    }
}
