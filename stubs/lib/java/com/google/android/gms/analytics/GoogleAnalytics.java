// Stand-in for the Google Analytics service: one process-wide instance that hands out trackers
// which log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A new tracker for the given tracking id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
