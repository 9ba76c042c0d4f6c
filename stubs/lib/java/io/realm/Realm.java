// Stand-in for the Realm database (its native engine cannot load on a desktop JVM): one
// process-wide in-memory store of model objects.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class Realm {
    private static final Realm sDefaultInstance = new Realm();

    private final List<RealmModel> mObjects = new ArrayList<>();
    private boolean mInTransaction;

    public static Realm getDefaultInstance() {
        return sDefaultInstance;
    }

    /** A query over the stored objects of exactly this class, run when its results are asked for. */
    public <T extends RealmModel> RealmQuery<T> where(Class<T> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public synchronized void beginTransaction() {
        if (mInTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed.");
        }
        mInTransaction = true;
    }

    public synchronized void commitTransaction() {
        if (!mInTransaction) {
            throw new IllegalStateException("No transaction to commit.");
        }
        mInTransaction = false;
    }

    /** Stores the object and returns it. Only allowed inside a transaction. */
    public synchronized <E extends RealmModel> E copyToRealm(E object) {
        if (!mInTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        mObjects.add(object);
        return object;
    }

    synchronized List<RealmModel> objects() {
        return new ArrayList<>(mObjects);
    }
}
