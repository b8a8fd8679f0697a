// Stand-in for io.realm.ObjectChangeSet (Realm Java): what changed in an observed RealmObject.
package io.realm;

public interface ObjectChangeSet {
    boolean isDeleted();

    String[] getChangedFields();

    boolean isFieldChanged(String fieldName);
}
