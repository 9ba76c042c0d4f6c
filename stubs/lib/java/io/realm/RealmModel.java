// Stand-in for Realm's model marker: classes that implement it can be stored in the in-memory Realm.
package io.realm;

public interface RealmModel {
}
