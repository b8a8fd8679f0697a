// Stand-in for io.realm.FieldAttribute (Realm Java), used by RealmObjectSchema.addField.
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
