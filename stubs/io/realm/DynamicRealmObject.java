// Stand-in for io.realm.DynamicRealmObject (Realm Java): one schema-less row, its fields read and
// written by name.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicRealmObject extends RealmObject {
    final RealmObjectSchema schema;
    final Map<String, Object> values = new LinkedHashMap<>();
    // The model object this row became, once typed code read its class (RealmStore.table).
    RealmObject typed;

    DynamicRealmObject(RealmObjectSchema schema) {
        this.schema = schema;
        this.store = schema.store;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        if (!values.containsKey(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName + " in " + schema.getClassName());
        }
        return (E) values.get(fieldName);
    }

    public long getLong(String fieldName) {
        Object value = get(fieldName);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number: " + value);
        }
        return ((Number) value).longValue();
    }

    /** Unlike Realm, a field missing from the schema is added (nullable, null in the other rows). */
    public void set(String fieldName, Object value) {
        if (!schema.hasField(fieldName)) {
            schema.addMissingField(fieldName, value == null ? Object.class : value.getClass());
        }
        values.put(fieldName, value);
    }

    @Override
    public String toString() {
        return schema.getClassName() + values;
    }
}
