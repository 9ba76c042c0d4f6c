// Stand-in for Realm's query builder: matches stored objects by the value of the declared field
// with the given name. equalTo calls join with AND; an equalTo after or() starts an OR branch.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RealmQuery<T extends RealmModel> {
    private final Realm mRealm;
    private final Class<T> mClass;
    /** OR of groups; each group is an AND of {field name, value} conditions. */
    private final List<List<Object[]>> mGroups = new ArrayList<>();
    private boolean mNextIsOr;

    RealmQuery(Realm realm, Class<T> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<T> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<T> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<T> or() {
        mNextIsOr = true;
        return this;
    }

    /** The first matching object, or null when none matches. */
    public T findFirst() {
        List<T> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching objects, keeping only the first one for each value of the field. */
    public RealmResults<T> distinct(String fieldName) {
        RealmResults<T> results = new RealmResults<>();
        Set<Object> seen = new HashSet<>();
        for (T object : findAll()) {
            if (seen.add(valueOf(object, fieldName))) {
                results.add(object);
            }
        }
        return results;
    }

    private RealmQuery<T> addCondition(String fieldName, Object value) {
        if (mGroups.isEmpty() || mNextIsOr) {
            mGroups.add(new ArrayList<Object[]>());
            mNextIsOr = false;
        }
        mGroups.get(mGroups.size() - 1).add(new Object[]{fieldName, value});
        return this;
    }

    private List<T> findAll() {
        List<T> found = new ArrayList<>();
        for (RealmModel object : mRealm.objects()) {
            if (object.getClass() == mClass && matches(object)) {
                found.add(mClass.cast(object));
            }
        }
        return found;
    }

    private boolean matches(Object object) {
        boolean matched = mGroups.isEmpty();
        for (int i = 0; i < mGroups.size() && !matched; i++) {
            matched = true;
            for (Object[] condition : mGroups.get(i)) {
                Object value = valueOf(object, (String) condition[0]);
                matched &= value == null ? condition[1] == null : value.equals(condition[1]);
            }
        }
        return matched;
    }

    /** The value of the named field, declared in the object's class or a superclass. */
    private static Object valueOf(Object object, String fieldName) {
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ex) {
                // Look in the superclass.
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException("Cannot read field " + fieldName, ex);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' not found in " + object.getClass().getSimpleName());
    }
}
