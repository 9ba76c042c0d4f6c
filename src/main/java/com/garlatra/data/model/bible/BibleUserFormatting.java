package com.garlatra.data.model.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlatra.data.model.settings.Settings;
import com.garlatra.data.model.user.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's own Bible formatting (highlights and notes), kept in the app's preferences as JSON.
 * A login sends it to the account (UserActivity.loginUser); addSyncKey then marks it as held by
 * that account, so it is not sent again. The parsed formatting is cached until clearCache().
 */
public class BibleUserFormatting {
    private static final String TAG = BibleUserFormatting.class.getSimpleName();

    public static final String PREFS_BIBLE_FORMAT = "PREFS_BIBLE_FORMAT";
    /** The username of the account that holds the phone's formatting. */
    public static final String PREFS_BIBLE_FORMAT_SYNC_KEY = "PREFS_BIBLE_FORMAT_SYNC_KEY";

    private static JSONObject mCachedFormat;

    /**
     * The phone's formatting that no account holds yet, or null.
     */
    public static synchronized JSONObject localFormat(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(PREFS_BIBLE_FORMAT_SYNC_KEY)) {
            return null;
        }
        if (mCachedFormat == null) {
            String json = prefs.getString(PREFS_BIBLE_FORMAT, null);
            if (json == null) {
                return null;
            }
            try {
                mCachedFormat = new JSONObject(json);
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable formatting: " + json, e);
            }
        }
        return mCachedFormat;
    }

    /**
     * Drops the parsed formatting, so the next read takes it from the preferences again.
     */
    public static synchronized void clearCache() {
        mCachedFormat = null;
    }

    /**
     * Marks the phone's formatting as held by the current user's account.
     */
    public static void addSyncKey(Context context) {
        prefs(context).edit().putString(PREFS_BIBLE_FORMAT_SYNC_KEY, User.currentUser().getUsername()).commit();
        clearCache();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Settings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
}
