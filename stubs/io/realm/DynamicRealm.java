// Stand-in for io.realm.DynamicRealm (Realm Java): the schema-less view of a Realm, as a
// migration gets it. It sees the store's dynamic rows (maps of field to value per class name),
// not the typed model objects. Opening one neither checks nor migrates the schema version; a new
// store takes the configuration's version, so a test can build data "of an older version".
package io.realm;

public class DynamicRealm extends BaseRealm {
    private final RealmSchema schema;

    private DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
        this.schema = new RealmSchema(store);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.open(configuration);
        synchronized (RealmStore.class) {
            store.openInstances++;
        }
        return new DynamicRealm(configuration, store);
    }

    public RealmSchema getSchema() {
        checkOpen();
        return schema;
    }

    public interface Transaction {
        void execute(DynamicRealm realm);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        inTransaction(() -> transaction.execute(this));
    }

    /**
     * A new row of the class, its fields at their defaults. Unlike Realm, a class not in the
     * schema yet is created (with no fields), and DynamicRealmObject.set adds missing fields.
     */
    public DynamicRealmObject createObject(String className) {
        checkInTransaction();
        RealmObjectSchema objectSchema = schema.get(className);
        if (objectSchema == null) {
            objectSchema = schema.create(className);
        }
        DynamicRealmObject row = new DynamicRealmObject(objectSchema);
        objectSchema.fillDefaults(row);
        synchronized (store) {
            store.rows.get(className).add(row);
            store.version++;
        }
        return row;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkOpen();
        return new RealmQuery<>(this, null, className);
    }

    @Override
    public void close() {
        if (!closed) {
            closeInstance();
        }
    }
}
