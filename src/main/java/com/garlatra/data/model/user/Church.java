package com.garlatra.data.model.user;

import io.realm.RealmModel;

/**
 * A user's favourite church, by its id in the churches API. Stored once per id in Realm (see
 * UserDeserializer).
 */
public class Church implements RealmModel {

    private Integer mId;

    public Church(Integer id) {
        mId = id;
    }

    public Integer getId() {
        return mId;
    }
}
