// Stand-in for the Crashlytics crash reporting service: logs the exception instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Writes the exception and its stack trace to the log.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException: " + throwable, throwable);
    }
}
