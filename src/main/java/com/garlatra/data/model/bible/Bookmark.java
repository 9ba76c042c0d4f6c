package com.garlatra.data.model.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlatra.data.model.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's own Bible bookmark, kept in the app's preferences as JSON until an account holds it:
 * a login sends it to the account (UserActivity.loginUser) and then removes it from the phone.
 */
public class Bookmark {
    private static final String TAG = Bookmark.class.getSimpleName();

    public static final String PREFS_BIBLE_BOOKMARK = "PREFS_BIBLE_BOOKMARK";

    /**
     * The phone's bookmark, or null when there is none (or it cannot be read).
     */
    public static JSONObject localBookmark(Context context) {
        String json = prefs(context).getString(PREFS_BIBLE_BOOKMARK, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable bookmark: " + json, e);
            return null;
        }
    }

    /**
     * Removes the phone's bookmark, once the account holds it.
     */
    public static void removeBookmark(Context context) {
        prefs(context).edit().remove(PREFS_BIBLE_BOOKMARK).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Settings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
}
