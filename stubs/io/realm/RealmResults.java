// Stand-in for io.realm.RealmResults (Realm Java): the live list a query returns. It re-runs its
// query when the stored data has changed since it last did, so it always shows the current
// objects; iterating works over a snapshot, so deleting while iterating is safe. Listeners are
// called on the main looper after a commit that changed the results (objects in or out, moved, or
// a field of one of them changed), never from within addChangeListener.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Results re-run their query whenever the shared store's version has moved, whichever thread or
 * Realm instance made the change, whereas in Realm a Realm instance sees another thread's commits
 * only after it refreshes.
 */
public class RealmResults<E> extends AbstractList<E> {
    final BaseRealm realm;
    private final Supplier<List<E>> query; // null once frozen
    private List<E> items = new ArrayList<>();
    private long evaluatedAt = -1;
    private boolean loaded;

    private final List<RealmChangeListener<RealmResults<E>>> changeListeners = new ArrayList<>();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> collectionListeners = new ArrayList<>();
    private boolean registered;
    private List<E> lastItems;
    private List<Map<String, Object>> lastSnapshots;

    RealmResults(BaseRealm realm, Supplier<List<E>> query, boolean loaded) {
        this.realm = realm;
        this.query = query;
        this.loaded = loaded;
    }

    private List<E> current() {
        if (query != null && loaded && evaluatedAt != realm.store.version) {
            long version = realm.store.version;
            items = query.get();
            evaluatedAt = version;
        }
        return items;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    public boolean isValid() {
        // Frozen results here are always valid, even after their Realm is closed, unlike Realm,
        // where frozen results become invalid once their frozen Realm is closed.
        return query == null || !realm.isClosed();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A fixed snapshot holding the same object instances; it takes no listeners. */
    public RealmResults<E> freeze() {
        RealmResults<E> frozen = new RealmResults<>(realm, null, true);
        frozen.items = new ArrayList<>(current());
        return frozen;
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> all = new ArrayList<>(current());
        for (E e : all) {
            ((RealmObject) e).deleteFromRealm();
        }
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        checkListener(listener);
        changeListeners.add(listener);
        register();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        checkListener(listener);
        collectionListeners.add(listener);
        register();
    }

    public void removeAllChangeListeners() {
        changeListeners.clear();
        collectionListeners.clear();
        if (registered) {
            registered = false;
            realm.store.unregister(this);
        }
    }

    private void checkListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (query == null) {
            throw new IllegalStateException("Frozen results cannot have change listeners.");
        }
        realm.checkOpen();
    }

    private void register() {
        if (registered) {
            return;
        }
        registered = true;
        if (loaded) {
            takeBaseline(current());
        }
        realm.store.register(this);
    }

    private void takeBaseline(List<E> now) {
        lastItems = new ArrayList<>(now);
        lastSnapshots = new ArrayList<>();
        for (E e : now) {
            lastSnapshots.add(RealmStore.snapshot(e));
        }
    }

    // Main looper ---------------------------------------------------------------------------------//

    void loadAsync() {
        if (realm.isClosed() || loaded) {
            return;
        }
        loaded = true;
        List<E> now = current();
        if (registered) {
            takeBaseline(now);
            fire(new ChangeSet(OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]));
        }
    }

    void notifyIfChanged() {
        if (realm.isClosed()) {
            realm.store.unregister(this);
            return;
        }
        if (!loaded || !registered) {
            return;
        }
        List<E> now = current();
        List<Map<String, Object>> snapshots = new ArrayList<>();
        for (E e : now) {
            snapshots.add(RealmStore.snapshot(e));
        }
        ChangeSet changes = diff(lastItems, lastSnapshots, now, snapshots);
        lastItems = new ArrayList<>(now);
        lastSnapshots = snapshots;
        if (changes != null) {
            fire(changes);
        }
    }

    private void fire(ChangeSet changes) {
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> l : new ArrayList<>(collectionListeners)) {
            if (collectionListeners.contains(l)) {
                l.onChange(this, changes);
            }
        }
        for (RealmChangeListener<RealmResults<E>> l : new ArrayList<>(changeListeners)) {
            if (changeListeners.contains(l)) {
                l.onChange(this);
            }
        }
    }

    /**
     * Objects kept in the same relative order (the longest such run) count as staying; other
     * objects found in both lists count as moved (deleted, then inserted). Changes are staying
     * objects whose fields differ. Null when nothing changed.
     */
    private static <E> ChangeSet diff(List<E> before, List<Map<String, Object>> beforeSnaps, List<E> after, List<Map<String, Object>> afterSnaps) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            oldIndex.put(before.get(i), i);
        }
        Map<Object, Boolean> inAfter = new IdentityHashMap<>();
        List<Integer> deletions = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        int[] pairOld = new int[after.size()];
        int[] pairNew = new int[after.size()];
        int pairs = 0;
        for (int j = 0; j < after.size(); j++) {
            inAfter.put(after.get(j), Boolean.TRUE);
            Integer i = oldIndex.get(after.get(j));
            if (i == null) {
                insertions.add(j);
            } else {
                pairOld[pairs] = i;
                pairNew[pairs] = j;
                pairs++;
            }
        }
        for (int i = 0; i < before.size(); i++) {
            if (!inAfter.containsKey(before.get(i))) {
                deletions.add(i);
            }
        }
        boolean[] kept = longestIncreasing(pairOld, pairs);
        for (int k = 0; k < pairs; k++) {
            if (!kept[k]) {
                deletions.add(pairOld[k]);
                insertions.add(pairNew[k]);
            } else if (!RealmStore.changedFields(beforeSnaps.get(pairOld[k]), afterSnaps.get(pairNew[k])).isEmpty()) {
                changes.add(pairNew[k]);
            }
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) {
            return null;
        }
        return new ChangeSet(OrderedCollectionChangeSet.State.UPDATE, sorted(deletions), sorted(insertions), sorted(changes));
    }

    private static boolean[] longestIncreasing(int[] seq, int n) {
        int[] tails = new int[n];
        int[] prev = new int[n];
        int length = 0;
        for (int k = 0; k < n; k++) {
            int lo = 0;
            int hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (seq[tails[mid]] < seq[k]) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            prev[k] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = k;
            if (lo == length) {
                length++;
            }
        }
        boolean[] kept = new boolean[n];
        for (int k = length > 0 ? tails[length - 1] : -1; k >= 0; k = prev[k]) {
            kept[k] = true;
        }
        return kept;
    }

    private static int[] sorted(List<Integer> values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        Arrays.sort(out);
        return out;
    }

    private static final class ChangeSet implements OrderedCollectionChangeSet {
        private final State state;
        private final int[] deletions;
        private final int[] insertions;
        private final int[] changes;

        ChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
            this.state = state;
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public int[] getDeletions() {
            return deletions.clone();
        }

        @Override
        public int[] getInsertions() {
            return insertions.clone();
        }

        @Override
        public int[] getChanges() {
            return changes.clone();
        }
    }
}
