// Stand-in for io.realm.Case (Realm Java): case sensitivity of string filters.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
