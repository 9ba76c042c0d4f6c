package com.garlatra.data.model.user;

import io.realm.RealmModel;

/**
 * A WordPress role of a user, e.g. "subscriber". Stored once per name in Realm (see UserDeserializer).
 */
public class Role implements RealmModel {

    private String mRole;

    public Role(String role) {
        mRole = role;
    }

    public String getRole() {
        return mRole;
    }
}
