// Stand-in for io.realm.RealmObjectSchema (Realm Java): one class of a Realm as a migration sees
// it. Each change applies to the class's rows at once: an added field gets its default on every
// row ("" / 0 / false for a required or primitive field, null otherwise, an empty list for a list
// field), a removed field is dropped, a renamed one moves, transform runs on every row. Index,
// primary key and embedded flags are recorded only.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private static final class FieldInfo {
        final Class<?> type;
        final boolean list;
        boolean required;
        boolean indexed;
        boolean primaryKey;

        FieldInfo(Class<?> type, boolean list) {
            this.type = type;
            this.list = list;
            this.required = type.isPrimitive();
        }
    }

    final RealmStore store;
    private final String className;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    private boolean embedded;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    /**
     * Any class is accepted as the field type and the field name is not checked, unlike Realm
     * Java, which throws IllegalArgumentException for a type it cannot store.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        FieldInfo info = new FieldInfo(fieldType, false);
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.REQUIRED) {
                info.required = true;
            } else if (a == FieldAttribute.INDEXED) {
                info.indexed = true;
            } else if (a == FieldAttribute.PRIMARY_KEY) {
                info.primaryKey = true;
                info.indexed = true;
            }
        }
        return add(fieldName, info);
    }

    /**
     * The objectSchema argument is ignored, so the element class of the list is not recorded,
     * unlike Realm Java, where the list field links to that class.
     */
    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, new FieldInfo(DynamicRealmObject.class, true));
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(fieldName, new FieldInfo(primitiveType, true));
    }

    private RealmObjectSchema add(String fieldName, FieldInfo info) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, info);
        for (DynamicRealmObject row : rows()) {
            row.values.put(fieldName, defaultValue(info));
        }
        return this;
    }

    void addMissingField(String fieldName, Class<?> type) {
        fields.put(fieldName, new FieldInfo(type, false));
        for (DynamicRealmObject row : rows()) {
            if (!row.values.containsKey(fieldName)) {
                row.values.put(fieldName, null);
            }
        }
    }

    void fillDefaults(DynamicRealmObject row) {
        for (Map.Entry<String, FieldInfo> e : fields.entrySet()) {
            row.values.put(e.getKey(), defaultValue(e.getValue()));
        }
    }

    public RealmObjectSchema removeField(String fieldName) {
        check(fieldName);
        fields.remove(fieldName);
        for (DynamicRealmObject row : rows()) {
            row.values.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        FieldInfo info = check(currentFieldName);
        if (fields.containsKey(newFieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newFieldName);
        }
        fields.remove(currentFieldName);
        fields.put(newFieldName, info);
        for (DynamicRealmObject row : rows()) {
            row.values.put(newFieldName, row.values.remove(currentFieldName));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : rows()) {
            function.apply(row);
        }
        return this;
    }

    /** A required field cannot hold null: existing nulls become the type's default. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        FieldInfo info = check(fieldName);
        info.required = required;
        if (required) {
            for (DynamicRealmObject row : rows()) {
                if (row.values.get(fieldName) == null) {
                    row.values.put(fieldName, defaultValue(info));
                }
            }
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        FieldInfo info = check(fieldName);
        for (FieldInfo other : fields.values()) {
            if (other.primaryKey) {
                throw new IllegalStateException(className + " already has a primary key.");
            }
        }
        info.primaryKey = true;
        info.indexed = true;
        return this;
    }

    /**
     * With no primary key defined this does nothing, where Realm Java throws
     * IllegalStateException.
     */
    public RealmObjectSchema removePrimaryKey() {
        for (FieldInfo info : fields.values()) {
            info.primaryKey = false;
        }
        return this;
    }

    /**
     * Indexing a field that is already indexed, or removing an index that is not there, passes
     * silently here, while Realm Java throws IllegalStateException.
     */
    public RealmObjectSchema addIndex(String fieldName) {
        check(fieldName).indexed = true;
        return this;
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        check(fieldName).indexed = false;
        return this;
    }

    public RealmObjectSchema setEmbedded(boolean embedded) {
        this.embedded = embedded;
        return this;
    }

    private FieldInfo check(String fieldName) {
        FieldInfo info = fields.get(fieldName);
        if (info == null) {
            throw new IllegalStateException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return info;
    }

    private List<DynamicRealmObject> rows() {
        synchronized (store) {
            List<DynamicRealmObject> rows = store.rows.get(className);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    private static Object defaultValue(FieldInfo info) {
        if (info.list) {
            return new RealmList<>();
        }
        if (!info.required) {
            return null;
        }
        Class<?> t = info.type;
        if (t == String.class) {
            return "";
        }
        if (t == boolean.class || t == Boolean.class) {
            return false;
        }
        if (t == long.class || t == Long.class) {
            return 0L;
        }
        if (t == int.class || t == Integer.class) {
            return 0;
        }
        if (t == short.class || t == Short.class) {
            return (short) 0;
        }
        if (t == byte.class || t == Byte.class) {
            return (byte) 0;
        }
        if (t == double.class || t == Double.class) {
            return 0.0;
        }
        if (t == float.class || t == Float.class) {
            return 0f;
        }
        if (t == Date.class) {
            return new Date(0);
        }
        if (t == byte[].class) {
            return new byte[0];
        }
        return null;
    }
}
