// Stand-in for io.realm.RealmQuery (Realm Java): filters and sorts the stored objects of one class,
// reading their fields by name. A field path may go through links ("sheet.id"); through a list it
// matches when any element matches. Conditions are joined by AND, or() starts an alternative, and
// beginGroup()/endGroup() nest them.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final BaseRealm realm;
    private final Class<E> clazz;
    private final String className;
    // Each group is a list of alternatives; each alternative is a list of conditions.
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(BaseRealm realm, Class<E> clazz, String className) {
        this.realm = realm;
        this.clazz = clazz;
        this.className = className;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object obj) {
        for (List<Predicate<Object>> alternative : group) {
            boolean all = true;
            for (Predicate<Object> p : alternative) {
                if (!p.test(obj)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> field(String fieldName, Predicate<Object> test) {
        return add(obj -> {
            for (Object v : RealmStore.values(obj, fieldName)) {
                if (test.test(v)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        final List<List<Predicate<Object>>> group = groups.pop();
        return add(obj -> matches(group, obj));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    // Equality ----------------------------------------------------------------------------------//

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return field(fieldName, v -> RealmStore.equal(v, value, casing == Case.INSENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return field(fieldName, v -> RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return field(fieldName, v -> RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return field(fieldName, v -> RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return field(fieldName, v -> RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return field(fieldName, v -> !RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return field(fieldName, v -> !RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return field(fieldName, v -> !RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return field(fieldName, v -> !RealmStore.equal(v, value, false));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, (Object[]) values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return in(fieldName, (Object[]) values);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return in(fieldName, (Object[]) values);
    }

    private RealmQuery<E> in(String fieldName, Object[] values) {
        return field(fieldName, v -> {
            for (Object candidate : values) {
                if (RealmStore.equal(v, candidate, false)) {
                    return true;
                }
            }
            return false;
        });
    }

    // Null and empty ------------------------------------------------------------------------------//

    public RealmQuery<E> isNull(String fieldName) {
        return field(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return field(fieldName, v -> v != null);
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return field(fieldName, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return field(fieldName, v -> !empty(v));
    }

    private static boolean empty(Object v) {
        // An empty byte array does not count as empty here, unlike Realm Java, whose isEmpty also
        // matches zero-length binary fields.
        return v instanceof String ? ((String) v).isEmpty() : v instanceof List && ((List<?>) v).isEmpty();
    }

    // Ranges --------------------------------------------------------------------------------------//

    private RealmQuery<E> range(String fieldName, Object value, int sign, boolean orEqual) {
        return field(fieldName, v -> {
            if (v == null) {
                return false;
            }
            int c = Integer.signum(RealmStore.compare(v, value));
            return c == sign || (orEqual && c == 0);
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, float value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, -1, true);
    }

    // Text --------------------------------------------------------------------------------------//

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return field(fieldName, v -> v instanceof String && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return field(fieldName, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    /**
     * Lower-casing with Locale.ROOT folds every Unicode letter, whereas Realm Java's
     * Case.INSENSITIVE folds only Latin-1 characters.
     */
    private static String fold(String s, Case casing) {
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    // Sorting -------------------------------------------------------------------------------------//

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            sort(fieldNames[i], sortOrders[i]);
        }
        return this;
    }

    // Running -------------------------------------------------------------------------------------//

    /** The query as it stands, fixed, so later changes to this builder do not alter results. */
    private Supplier<List<E>> runner() {
        realm.checkOpen();
        final List<List<Predicate<Object>>> root = groups.peekLast();
        final List<List<Predicate<Object>>> conditions = new ArrayList<>();
        for (List<Predicate<Object>> alternative : root) {
            conditions.add(new ArrayList<>(alternative));
        }
        Comparator<Object> order = null;
        for (int i = 0; i < sortFields.size(); i++) {
            final String f = sortFields.get(i);
            Comparator<Object> c = (a, b) -> RealmStore.compare(first(a, f), first(b, f));
            if (sortOrders.get(i) == Sort.DESCENDING) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        final Comparator<Object> comparator = order;
        final RealmStore store = realm.store;
        return () -> {
            List<Object> rows = clazz != null ? store.rowsOf(clazz, realm) : store.rowsOf(className);
            List<Object> out = new ArrayList<>();
            for (Object row : rows) {
                if (matches(conditions, row)) {
                    out.add(row);
                }
            }
            if (comparator != null) {
                out.sort(comparator);
            }
            @SuppressWarnings("unchecked")
            List<E> typed = (List<E>) out;
            return typed;
        };
    }

    private static Object first(Object obj, String path) {
        List<Object> values = RealmStore.values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, runner(), true);
    }

    /** Empty and not loaded until the query has run on the main looper; listeners are then called. */
    public RealmResults<E> findAllAsync() {
        // The query is posted to the main looper whatever thread calls it, whereas Realm Java
        // throws IllegalStateException on a thread without a Looper and delivers results on the
        // caller's own looper.
        RealmResults<E> results = new RealmResults<>(realm, runner(), false);
        RealmStore.post(results::loadAsync);
        return results;
    }

    public E findFirst() {
        List<E> all = runner().get();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns at once an object that is not loaded (isLoaded() false); the query runs on the
     * main looper, and its change listeners then get the object found (or this one, invalid,
     * when none matched).
     */
    public E findFirstAsync() {
        // Realm Java can also run findFirstAsync on a DynamicRealm query by class name, returning
        // a DynamicRealmObject; this stub supports only queries made with a model class.
        if (clazz == null) {
            throw new UnsupportedOperationException("findFirstAsync needs a model class");
        }
        final Supplier<List<E>> runner = runner();
        E placeholder = RealmStore.newInstance(clazz);
        ((RealmObject) placeholder).startAsyncLoad(realm, () -> {
            List<E> all = runner.get();
            return all.isEmpty() ? null : all.get(0);
        });
        return placeholder;
    }

    public long count() {
        return runner().get().size();
    }
}
