// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java): how a RealmResults changed.
// Deletions are indices in the previous results, insertions and changes in the new ones; an
// object that moved counts as deleted at its old index and inserted at its new one.
package io.realm;

public interface OrderedCollectionChangeSet {
    enum State {
        INITIAL,
        UPDATE,
        ERROR
    }

    State getState();

    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();
}
