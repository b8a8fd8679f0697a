// Stand-in for Realm Java's storage layer (the Realm file, its tables and its change notifier):
// not a public Realm class. One in-memory store per configuration name, shared by every Realm
// instance opened with that name, so all of them see the same objects. Nothing is written to disk.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final String name;
    /** Schema version of the data held; a configuration with a higher one migrates it. */
    long schemaVersion;
    /** Bumped on every insert, delete and commit, so live results know when to re-run. */
    volatile long version;
    int openInstances;
    final ReentrantLock writeLock = new ReentrantLock();

    // Typed objects, per model class, in insertion order.
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    // Lookup by the "id" field (the primary key), built lazily, dropped at commit.
    private final Map<Class<?>, Map<Object, RealmObject>> idIndex = new HashMap<>();
    // Schema-less rows, per class name, as DynamicRealm and the migration see them. As Realm has
    // one table per class, the rows of a class named as a model (its simple name) move into the
    // model's table when typed code first reads or writes it (table()); dynamic queries do not
    // see typed objects.
    final Map<String, RealmObjectSchema> schemas = new LinkedHashMap<>();
    final Map<String, List<DynamicRealmObject>> rows = new HashMap<>();

    // RealmResults and RealmObject instances that have change listeners.
    private final List<Object> registrations = new ArrayList<>();
    private boolean hasDeletes;

    private RealmStore(String name, long schemaVersion) {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new RealmStore(configuration.getRealmFileName(), configuration.getSchemaVersion());
            STORES.put(store.name, store);
        }
        return store;
    }

    static synchronized RealmStore existing(String name) {
        return STORES.get(name);
    }

    static synchronized void clear() {
        STORES.clear();
    }

    static synchronized void remove(String name) {
        STORES.remove(name);
    }

    /** Listeners and async results are delivered on the main looper, as on a UI thread. */
    static void post(Runnable runnable) {
        // Every delivery goes to the main looper here, unlike Realm, which delivers on the looper
        // of the thread that added the listener.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Reading and writing model fields by name ------------------------------------------------//

    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> t = k; t != null && t != RealmObject.class && t != Object.class; t = t.getSuperclass()) {
                for (Field f : t.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.getName().contains("$")) {
                        continue;
                    }
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return Collections.unmodifiableList(out);
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object read(Object obj, String name) {
        if (obj instanceof DynamicRealmObject) {
            return ((DynamicRealmObject) obj).get(name);
        }
        Field f = field(obj.getClass(), name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + obj.getClass().getSimpleName());
        }
        return get(f, obj);
    }

    /** Values at a field path such as "sheet.id"; a list on the way yields each element's value. */
    static List<Object> values(Object obj, String path) {
        List<Object> current = Collections.singletonList(obj);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) {
                    next.add(null);
                    continue;
                }
                Object v = read(o, parts[i]);
                if (i < parts.length - 1 && v instanceof List) {
                    next.addAll((List<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + type.getName() + " needs a constructor without arguments", e);
        }
    }

    // Comparing values --------------------------------------------------------------------------//

    static boolean equal(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (ignoreCase && a instanceof String && b instanceof String) {
            // Lowercasing with Locale.ROOT folds case for all Unicode letters, while Realm's
            // case-insensitive matching covers only the Latin-1 characters.
            return ((String) a).toLowerCase(Locale.ROOT).equals(((String) b).toLowerCase(Locale.ROOT));
        }
        return a.equals(b);
    }

    /** Orders values the way sort and range filters need; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    // Snapshots, for change detection -----------------------------------------------------------//

    static Map<String, Object> snapshot(Object obj) {
        Map<String, Object> out = new HashMap<>();
        if (obj instanceof DynamicRealmObject) {
            for (Map.Entry<String, Object> e : ((DynamicRealmObject) obj).values.entrySet()) {
                out.put(e.getKey(), copyValue(e.getValue()));
            }
        } else if (obj != null) {
            for (Field f : fields(obj.getClass())) {
                out.put(f.getName(), copyValue(get(f, obj)));
            }
        }
        return out;
    }

    private static Object copyValue(Object v) {
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        return v;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a instanceof RealmObject || b instanceof RealmObject) {
            return false;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!sameValue(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    static List<String> changedFields(Map<String, Object> before, Map<String, Object> after) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : after.entrySet()) {
            if (!before.containsKey(e.getKey()) || !sameValue(before.get(e.getKey()), e.getValue())) {
                out.add(e.getKey());
            }
        }
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                out.add(key);
            }
        }
        return out;
    }

    // Rows ----------------------------------------------------------------------------------------//

    synchronized List<Object> rowsOf(Class<?> type, BaseRealm realm) {
        compact();
        return new ArrayList<>(table(type, realm));
    }

    /** The model's objects, after the dynamic rows of its class name have become such objects. */
    private List<RealmObject> table(Class<?> type, BaseRealm realm) {
        List<DynamicRealmObject> dynamic = rows.get(type.getSimpleName());
        while (dynamic != null && !dynamic.isEmpty()) {
            typed(dynamic.get(0), type, realm);
        }
        return tables.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /** A new model object with the row's fields that the model has (links and lists made typed too). */
    private RealmObject typed(DynamicRealmObject row, Class<?> type, BaseRealm realm) {
        if (row.typed != null) {
            return row.typed;
        }
        RealmObject obj = (RealmObject) newInstance(type);
        row.typed = obj;
        rows.get(row.schema.getClassName()).removeIf(r -> r == row);
        obj.store = this;
        obj.realm = realm;
        obj.deleted = row.deleted;
        if (!row.deleted) {
            tables.computeIfAbsent(type, k -> new ArrayList<>()).add(obj);
        }
        for (Field f : fields(type)) {
            if (!row.values.containsKey(f.getName())) {
                continue;
            }
            Object v = row.values.get(f.getName());
            if (v instanceof DynamicRealmObject) {
                v = typed((DynamicRealmObject) v, f.getType(), realm);
            } else if (v instanceof List) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (List<?>) v) {
                    list.add(e instanceof DynamicRealmObject ? typed((DynamicRealmObject) e, (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0], realm) : e);
                }
                v = list;
            }
            set(f, obj, v);
        }
        return obj;
    }

    synchronized List<Object> rowsOf(String className) {
        compact();
        List<DynamicRealmObject> list = rows.get(className);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void compact() {
        if (!hasDeletes) {
            return;
        }
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(o -> o.deleted);
        }
        for (List<DynamicRealmObject> list : rows.values()) {
            list.removeIf(o -> o.deleted);
        }
        hasDeletes = false;
    }

    private static Object idOf(RealmObject obj) {
        // Any field named "id" counts as the primary key here, while Realm uses only the field
        // marked @PrimaryKey, and a class without one has no primary key.
        Field f = field(obj.getClass(), "id");
        return f == null ? null : get(f, obj);
    }

    private RealmObject findById(Class<?> type, Object id, BaseRealm realm) {
        Map<Object, RealmObject> index = idIndex.get(type);
        if (index == null) {
            index = new HashMap<>();
            if (field(type, "id") != null) {
                for (Object o : rowsOf(type, realm)) {
                    index.put(idOf((RealmObject) o), (RealmObject) o);
                }
            }
            idIndex.put(type, index);
        }
        return index.get(id);
    }

    /**
     * Makes obj and the objects it links to managed. With update, an object whose class has an
     * "id" field (treated as the primary key) and whose id is already stored updates the stored
     * object instead, which is then returned.
     */
    synchronized RealmObject adopt(RealmObject obj, boolean update, Map<Object, RealmObject> seen, BaseRealm realm) {
        if (obj == null) {
            return null;
        }
        if (obj.store == this && !obj.deleted && !obj.placeholder) {
            return obj;
        }
        RealmObject done = seen.get(obj);
        if (done != null) {
            return done;
        }
        if (obj.store != null || obj instanceof DynamicRealmObject) {
            throw new IllegalArgumentException("Only valid objects of this Realm, or unmanaged objects, can be copied to it.");
        }
        Class<?> type = obj.getClass();
        Object id = idOf(obj);
        // Without update, the id is never looked up, so a second object with a stored id is simply
        // added, unlike Realm's copyToRealm, which throws on a duplicate primary key. With update,
        // a class that has no "id" field is inserted here, while Realm's copyToRealmOrUpdate
        // throws for a class without a primary key.
        RealmObject existing = update && id != null ? findById(type, id, realm) : null;
        if (existing != null) {
            seen.put(obj, existing);
            for (Field f : fields(type)) {
                Object v = get(f, obj);
                if (v instanceof RealmObject) {
                    set(f, existing, adopt((RealmObject) v, update, seen, realm));
                } else if (v instanceof List && get(f, existing) instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> target = (List<Object>) get(f, existing);
                    List<Object> copied = new ArrayList<>();
                    for (Object e : (List<?>) v) {
                        copied.add(e instanceof RealmObject ? adopt((RealmObject) e, update, seen, realm) : e);
                    }
                    target.clear();
                    target.addAll(copied);
                } else {
                    set(f, existing, v);
                }
            }
            return existing;
        }
        seen.put(obj, obj);
        // The given instance itself becomes managed and is returned, unlike Realm, which returns a
        // new managed copy and leaves the argument unmanaged.
        obj.store = this;
        obj.realm = realm;
        obj.deleted = false;
        table(type, realm).add(obj);
        Map<Object, RealmObject> index = idIndex.get(type);
        if (index != null && id != null) {
            index.put(id, obj);
        }
        version++;
        for (Field f : fields(type)) {
            Object v = get(f, obj);
            if (v instanceof RealmObject) {
                RealmObject linked = adopt((RealmObject) v, update, seen, realm);
                if (linked != v) {
                    set(f, obj, linked);
                }
            } else if (v instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) v;
                for (int i = 0; i < list.size(); i++) {
                    Object e = list.get(i);
                    if (e instanceof RealmObject) {
                        RealmObject linked = adopt((RealmObject) e, update, seen, realm);
                        if (linked != e) {
                            list.set(i, linked);
                        }
                    }
                }
            }
        }
        return obj;
    }

    synchronized void delete(RealmObject obj) {
        if (obj.store != this || obj.deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        // Links and list entries that point at this object stay in place until commit() clears
        // them, unlike Realm, where they are removed as soon as the object is deleted.
        obj.deleted = true;
        hasDeletes = true;
        Map<Object, RealmObject> index = idIndex.get(obj.getClass());
        if (index != null) {
            index.values().remove(obj);
        }
        version++;
    }

    synchronized void deleteAll(Class<?> type) {
        List<RealmObject> table = table(type, null);
        for (RealmObject o : table) {
            o.deleted = true;
        }
        table.clear();
        idIndex.remove(type);
        version++;
    }

    synchronized void deleteAll() {
        for (Class<?> type : new ArrayList<>(tables.keySet())) {
            deleteAll(type);
        }
        for (List<DynamicRealmObject> list : rows.values()) {
            for (DynamicRealmObject o : list) {
                o.deleted = true;
            }
            list.clear();
        }
    }

    /**
     * Ends a write: links to deleted objects are cleared (a list loses them), unmanaged objects
     * that managed ones now link to become managed, and listeners are notified on the main
     * looper.
     */
    void commit(BaseRealm realm) {
        synchronized (this) {
            compact();
            Map<Object, RealmObject> seen = new IdentityHashMap<>();
            for (List<RealmObject> table : new ArrayList<>(tables.values())) {
                for (RealmObject o : new ArrayList<>(table)) {
                    if (o.deleted) {
                        continue;
                    }
                    for (Field f : fields(o.getClass())) {
                        Object v = get(f, o);
                        if (v instanceof RealmObject) {
                            RealmObject r = (RealmObject) v;
                            if (r.store == this && r.deleted) {
                                set(f, o, null);
                            } else if (r.store == null) {
                                // An unmanaged object linked from a managed one becomes managed
                                // only here at commit, while in Realm, assigning an unmanaged
                                // object to a managed object's field copies it into the Realm at
                                // once.
                                adopt(r, false, seen, realm);
                            }
                        } else if (v instanceof List) {
                            List<?> list = (List<?>) v;
                            for (int i = list.size() - 1; i >= 0; i--) {
                                Object e = list.get(i);
                                if (e instanceof RealmObject) {
                                    RealmObject r = (RealmObject) e;
                                    if (r.store == this && r.deleted) {
                                        list.remove(i);
                                    } else if (r.store == null) {
                                        adopt(r, false, seen, realm);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            idIndex.clear();
            version++;
        }
        post(this::notifyListeners);
    }

    // Listeners ---------------------------------------------------------------------------------//

    synchronized void register(Object results) {
        for (Object r : registrations) {
            if (r == results) {
                return;
            }
        }
        registrations.add(results);
    }

    synchronized void unregister(Object results) {
        registrations.removeIf(r -> r == results);
    }

    synchronized void unregisterAll(BaseRealm realm) {
        registrations.removeIf(r -> (r instanceof RealmResults ? ((RealmResults<?>) r).realm : ((RealmObject) r).listenerRealm) == realm);
    }

    private void notifyListeners() {
        List<Object> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Object r : current) {
            if (r instanceof RealmResults) {
                ((RealmResults<?>) r).notifyIfChanged();
            } else {
                ((RealmObject) r).notifyIfChanged();
            }
        }
    }
}
