// Stand-in for the Google Analytics tracker: logs each hit's fields with its tracking id instead of
// sending them.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * The screen name is added to every later hit until it is set again.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(params);
        if (mScreenName != null) {
            hit.put("screenName", mScreenName);
        }
        Log.i(TAG, "Hit for " + mTrackingId + ": " + hit);
    }
}
