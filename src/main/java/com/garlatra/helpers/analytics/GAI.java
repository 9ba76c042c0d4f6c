/*
 * Sends Google Analytics screen views and events through one static tracker that
 * setUpDefaultTracker creates and every other method reads. The string-valued sendEvent overloads
 * fill missing fields with null and pass into the four-string form, which parses the value. The
 * long form sets the value directly, and both forms start from buildBaseEvent. The event methods
 * log an error and drop the hit while the tracker is still null.
 */
package com.garlatra.helpers.analytics;

import android.content.Context;
import android.util.Log;

import com.garlatra.helpers.utility.DMCUtility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class GAI {
    /**
     * Null until setUpDefaultTracker runs; each later setup call replaces it, so all hits go to
     * the most recently given tracker id.
     */
    static Tracker defaultTracker = null;

    public static void setUpDefaultTracker(Context context, String gaiTrackerId){
        defaultTracker = GoogleAnalytics.getInstance(context).newTracker(gaiTrackerId);
    }

    /**
     * Uses the tracker with no null check, so setUpDefaultTracker must have been called first.
     */
    public static void sendScreenView(String screenName) {
        Log.i("GAI.sendScreenView", "Screen View: " + screenName);
        // Set screen name.
        defaultTracker.setScreenName(screenName);
        // Send a screen view.
        defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected static void sendEvent(String category){
        sendEvent(category, null, null, null);
    }

    protected static void sendEvent(String category, String action){
        sendEvent(category, action, null, null);
    }

    protected static void sendEvent(String category, String action, String label){
        sendEvent(category, action, label, null);
    }

    protected static void sendEvent(String category, String action, String label, String value){
        if(defaultTracker == null){
            Log.e("GAI.sendEvent", "You must set up the default tracker. Please call setUpDefaultTracker with your appropriate id!");
            return;
        }

        Log.i("GAI.sendEvent",
                String.format(Locale.ENGLISH, "Category: %s Action: %s Label: %s Value: %s", category, action, label, value));
        HitBuilders.EventBuilder event = buildBaseEvent(category, action, label);

        // A null or empty value sends the event with no value; "42" passes DMCUtility.isLong and
        // becomes 42L, while a value it rejects is logged and the event still goes out without a
        // value.
        if(value != null && !value.equals("")){

            if(DMCUtility.isLong(value)){
                event.setValue(Long.parseLong(value));
            }else{
                Log.e("GAI.sendEvent", "Cannot add value, it must be a valid long!");
            }
        }

        defaultTracker.send(event.build());
    }

    /**
     * Always attaches the value, including 0, unlike the string form, which can leave it unset.
     */
    protected static void sendEvent(String category, String action, String label, long value){
        if(defaultTracker == null){
            Log.e("GAI.sendEvent", "You must set up the default tracker. Please call setUpDefaultTracker with your appropriate id!");
            return;
        }

        Log.i("GAI.sendEvent",
                String.format(Locale.ENGLISH, "Category: %s Action: %s Label: %s Value: %s", category, action, label, value));
        HitBuilders.EventBuilder event = buildBaseEvent(category, action, label).setValue(value);
        defaultTracker.send(event.build());
    }

    private static HitBuilders.EventBuilder buildBaseEvent(String category, String action, String label){
        return new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
    }
}
