/*
 * Builds the WordPress REST calls for user creation, login, profile sync, church search and
 * inspirations on one static RestClient, with every path joined under /wp-json by
 * urlForPathAndEndpoint. Login and sync set basic auth and the Facebook header on the shared
 * AsyncHttpClient, so those credentials persist across later requests. Each sync wraps the
 * caller's handler in getDefaultSyncResponse. On success the wrapper clears the Bible formatting
 * cache and updates the current user from the reply before forwarding. On failure it shows an
 * error HUD before forwarding. RestClient.setUpClient must have run before any call here.
 */
package com.garlatra.helpers.api;

import android.content.Context;
import android.util.Log;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.crashlytics.android.Crashlytics;
import com.garlatra.R;
import com.garlatra.data.model.bible.BibleUserFormatting;
import com.garlatra.data.model.settings.AppSettings;
import com.garlatra.data.model.user.User;
import com.garlatra.data.model.user.UserGson;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.utility.NetworkMonitorUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class WPClient {
    private static final String TAG = WPClient.class.getSimpleName();

    static final String LIVE_URL = "https://api.example";
    static final String DEV_URL = "https://dev.example";
    static final String WP_REST_API_START_PATH = "/wp-json";
    static final String WP_REST_API_NEWLIFE_PATH = "/wp-newlife/v2";
    static final String WP_REST_API_DEFAULT_PATH = "/wp/v2";
    static final String ENDPOINT_CHURCHES = "/churches";
    static final String ENDPOINT_INSPIRATIONS = "/inspirations";
    static final String ENDPOINT_USERS = "/users";
    static final String ENDPOINT_POSTS = "/posts";

    static final String PARAMS_LAT = "lat";
    static final String PARAMS_LNG = "lng";
    static final String PARAMS_FILTER_BY = "filter_by";
    static final String PARAMS_FILTER_VALUE = "filter_value";
    static final String PARAMS_MAX_RESULTS = "max_results";
    static final String PARAMS_RADIUS = "radius";

    /**
     * Set to "true" on syncs for Facebook users and removed on other syncs and on login.
     */
    static final String HEADER_KEY_FACEBOOK_AUTH = "X-App-Facebook-Login";

    /**
     * Fixed church search limits; callers cannot change them.
     */
    static final int DEFAULT_VALUE_MAX_RESULTS = 25;
    static final int DEFAULT_VALUE_RADIUS = 50;

    /**
     * Built when the class loads, with the base from AppSettings.baseUrl(LIVE_URL); it relies on
     * RestClient.setUpClient having created the shared client before any request.
     */
    static RestClient mClient = new RestClient(AppSettings.baseUrl(LIVE_URL));

    public static void createUser(
            Context context,
            User user,
            String password,
            String fbId,
            AsyncHttpResponseHandler responseHandler) {
        // Resolves to /wp-json/wp-newlife/v2/users/create, relative to the client's base.
        String url = urlForPathAndEndpoint(WP_REST_API_NEWLIFE_PATH, String.format(Locale.ENGLISH, "%s/create", ENDPOINT_USERS));
        // Mutates the passed user so that only one credential is serialized: a non-empty password
        // clears fb_id, while a null or empty password sets fb_id from fbId and nulls the
        // password.
        if(!Validation.isStringNullOrEmpty(password)){
            user.password = password;
            user.fb_id = null;
        }else{
            user.password = null;
            user.fb_id = fbId;
        }
        // No auth is set here, so any basic auth or Facebook header that an earlier login or sync
        // left on the shared client goes out with this request too.
        String data = UserGson.build().toJson(user, User.class);
        StringEntity stringEntity = null;
        try {
            // If encoding fails, the entity stays null and the post is still sent with it.
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        mClient.post(context, url, stringEntity, "application/json", responseHandler);
    }

    public static void login(Context context,
                             String username,
                             String password,
                             JSONObject bibleBookmark,
                             JSONObject bibleFormat,
                             AsyncHttpResponseHandler responseHandler) {
        String url = urlForPathAndEndpoint(WP_REST_API_NEWLIFE_PATH, String.format(Locale.ENGLISH, "%s/me", ENDPOINT_USERS));
        // These credentials stay on the shared client for later requests until another call
        // replaces them. A login is by password, so a Facebook header left by a sync goes.
        mClient.getClient().setBasicAuth(username, password);
        mClient.getClient().removeHeader(HEADER_KEY_FACEBOOK_AUTH);

        // A null JSON object becomes the literal null, so the body stays valid JSON, e.g. {
        // "bible_bookmark": null, "bible_format": {...} }.
        String bookmarkString = bibleBookmark == null ? "null" : bibleBookmark.toString();
        String bibleFormatString = bibleFormat == null ? "null" : bibleFormat.toString();

        String data = String.format("{ \"bible_bookmark\": %s, \"bible_format\": %s }", bookmarkString, bibleFormatString);

        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        mClient.post(context, url, stringEntity, "application/json", responseHandler);
    }

    /**
     * When offline it returns without calling responseHandler, so the caller gets no callback at
     * all.
     */
    public static void syncCurrentUser(WeakReference<Context> contextRef, JsonTextHttpResponseHandler responseHandler) {
        // If not connected, don't allow syncing
        if(!NetworkMonitorUtils.isConnected(contextRef.get())) {
            Log.i(TAG, "Not syncing user: NOT CONNECTED");
            return;
        }

        // Sends the full serialized current user; the default wrapper then refreshes the local
        // user from the reply.
        syncUser(contextRef.get(), User.currentUser(), getDefaultSyncResponse(contextRef, responseHandler));
    }

    /**
     * Has no connectivity check and passes responseHandler on unwrapped, so the default success
     * and failure handling does not run. syncWithStringEntity chooses between the Facebook id and
     * the username from User.currentUser(), not from this user.
     */
    public static void syncUser(Context context, User user, AsyncHttpResponseHandler responseHandler) {
        String data = UserGson.build().toJson(user, User.class);
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        syncWithStringEntity(context, stringEntity, user.getUsername(), user.passwordForCurrentUser(context), responseHandler);
    }

    public static void syncCurrentUserBookmark(WeakReference<Context> contextRef, JsonTextHttpResponseHandler responseHandler) {
        // If not connected, don't allow syncing
        if(!NetworkMonitorUtils.isConnected(contextRef.get())) {
            Log.i(TAG, "Not syncing user: NOT CONNECTED");
            return;
        }

        User user = User.currentUser();
        // The bookmark's string form is inserted raw by %s, so it must already be JSON text; a
        // null becomes the literal null.
        String data = String.format("{ \"bible_bookmark\": %s }", user.getBibleBookmark());
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        syncWithStringEntity(contextRef.get(), stringEntity, user.getUsername(), user.passwordForCurrentUser(contextRef.get()), getDefaultSyncResponse(contextRef, responseHandler));
    }

    public static void syncCurrentUserBibleFormat(WeakReference<Context> contextRef, JsonTextHttpResponseHandler responseHandler) {
        // If not connected, don't allow syncing
        if(!NetworkMonitorUtils.isConnected(contextRef.get())) {
            Log.i(TAG, "Not syncing user: NOT CONNECTED");
            return;
        }

        User user = User.currentUser();
        // Same shape as the bookmark sync, carrying only bible_format.
        String data = String.format("{ \"bible_format\": %s }", user.getBibleFormat());
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        syncWithStringEntity(contextRef.get(), stringEntity, user.getUsername(), user.passwordForCurrentUser(contextRef.get()), getDefaultSyncResponse(contextRef, responseHandler));
    }

    public static void syncCurrentUserFavoriteChurches(WeakReference<Context> contextRef, JsonTextHttpResponseHandler responseHandler) {
        // If not connected, don't allow syncing
        if(!NetworkMonitorUtils.isConnected(contextRef.get())) {
            Log.i(TAG, "Not syncing user: NOT CONNECTED");
            return;
        }

        User user = User.currentUser();
        // Sends only the favorites status under the simplefavorites_status key, inserted raw.
        String data = String.format("{ \"simplefavorites_status\": %s }", user.getFavoriteChurchesStatus());
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        syncWithStringEntity(contextRef.get(), stringEntity, user.getUsername(), user.passwordForCurrentUser(contextRef.get()), getDefaultSyncResponse(contextRef, responseHandler));
    }

    public static void syncCurrentUserInspirationGroup(WeakReference<Context> contextRef, JsonTextHttpResponseHandler responseHandler) {
        // If not connected, don't allow syncing
        if(!NetworkMonitorUtils.isConnected(contextRef.get())) {
            Log.i(TAG, "Not syncing user: NOT CONNECTED");
            return;
        }

        User user = User.currentUser();
        // Sends only the inspiration group under user_inspiration, inserted raw.
        String data = String.format("{ \"user_inspiration\": %s }", user.getInspirationGroup());
        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(data, "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        syncWithStringEntity(contextRef.get(), stringEntity, user.getUsername(), user.passwordForCurrentUser(contextRef.get()), getDefaultSyncResponse(contextRef, responseHandler));
    }

    public static void getChurches(
            double latitude,
            double longitude,
            String filterBy,
            String filterValue,
            AsyncHttpResponseHandler responseHandler) {
        // Gives /wp-json/wp-newlife/v2/churches.
        String url = urlForPathAndEndpoint(WP_REST_API_NEWLIFE_PATH, ENDPOINT_CHURCHES);

        // Results are capped at 25 within radius 50; only the position and the filter come from
        // the caller.
        RequestParams params = new RequestParams();
        params.put(WPClient.PARAMS_LAT, latitude);
        params.put(WPClient.PARAMS_LNG, longitude);
        params.put(WPClient.PARAMS_FILTER_BY, filterBy);
        params.put(WPClient.PARAMS_FILTER_VALUE, filterValue);
        params.put(WPClient.PARAMS_MAX_RESULTS, WPClient.DEFAULT_VALUE_MAX_RESULTS);
        params.put(WPClient.PARAMS_RADIUS, WPClient.DEFAULT_VALUE_RADIUS);

        mClient.get(url, params, responseHandler);
    }

    public static void getInspirations(AsyncHttpResponseHandler responseHandler){
        String url = urlForPathAndEndpoint(WP_REST_API_NEWLIFE_PATH, ENDPOINT_INSPIRATIONS);

        RequestParams params = new RequestParams();
        // Always tags the request with device=android.
        params.put("device", "android");

        mClient.get(url, params, responseHandler);
    }

    private static void syncWithStringEntity(Context context,
                                             StringEntity stringEntity,
                                             String username,
                                             String password,
                                             AsyncHttpResponseHandler responseHandler) {
        // Facebook users authenticate with their Facebook id as the user name plus the given
        // password; other users use the passed username.
        String userName = User.currentUser().isFacebookUser()
                ? User.currentUser().facebookId()
                : username;

        // Basic auth set on the shared client persists for every later request until it is
        // replaced, including the church and inspiration calls.
        mClient.getClient().setBasicAuth(userName, password);

        if(User.currentUser().isFacebookUser()) {
            // set up special header for user login with no password
            mClient.getClient().addHeader(HEADER_KEY_FACEBOOK_AUTH, "true");
        } else {
            // make sure we remove this special header that could've been added previously for a Facebook user
            mClient.getClient().removeHeader(HEADER_KEY_FACEBOOK_AUTH);
        }

        // Create final user url
        String url = urlForPathAndEndpoint(WP_REST_API_NEWLIFE_PATH, String.format(Locale.ENGLISH, "%s/me", ENDPOINT_USERS));
        // Posts to the same /wp-json/wp-newlife/v2/users/me endpoint that login posts to.
        mClient.post(context, url, stringEntity, "application/json", responseHandler);
    }

    /**
     * Wraps the caller's handler so the default handling runs first. On success the Bible
     * formatting cache is cleared and the current user is rebuilt from the response before the
     * caller sees it. On failure an error HUD is shown. A null responseHandler is allowed and is
     * simply skipped.
     */
    private static AsyncHttpResponseHandler getDefaultSyncResponse(
            final WeakReference<Context> contextRef,
            final JsonTextHttpResponseHandler responseHandler) {
        return new JsonTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Runs the base JsonTextHttpResponseHandler behaviour before any of the default
                // steps.
                super.onSuccess(statusCode, headers, responseString);

                BibleUserFormatting.clearCache();
                defaultSyncSuccess(statusCode, responseString);

                if(responseHandler != null) {
                    responseHandler.onSuccess(statusCode, headers, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                defaultSyncFailure(contextRef, responseString, throwable);

                if(responseHandler != null) {
                    responseHandler.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        };
    }

    private static void defaultSyncFailure(WeakReference<Context> contextRef, String responseString, Throwable throwable) {
        Log.e(TAG, String.format(Locale.ENGLISH, "onFailure: Error: %s", throwable));
        Log.e(TAG, String.format(Locale.ENGLISH, "onFailure: Content: %s", responseString));
        // The HUD needs a live context; if the weak reference has been cleared, only the log lines
        // remain.
        if(contextRef.get() != null) {
            // The message is chosen by the word "unauthorized" in the throwable text (the status
            // reason, e.g. "Unauthorized"); any other failure shows the generic update title.
            if (throwable.toString().toLowerCase(Locale.ENGLISH).contains("unauthorized")) {
                new SVProgressHUD(contextRef.get()).showErrorWithStatus(
                        contextRef.get().getString(R.string.user_register_progress_registration_failed_unauthorized_access_title)
                );
            } else {
                new SVProgressHUD(contextRef.get()).showErrorWithStatus(
                        contextRef.get().getString(R.string.user_register_progress_update_title)
                );
            }
        }
    }

    private static void defaultSyncSuccess(int statusCode, String responseString) {
        Log.d(TAG, String.format(Locale.ENGLISH, "onSuccess: Status Code: %s", statusCode));
        Log.d(TAG, String.format(Locale.ENGLISH, "onSuccess: Content: %s", responseString));
        // Replaces the local current user from the server's JSON, so a handler forwarded
        // afterwards sees the updated user.
        User.updateCurrentUserForResponseString(responseString);
    }

    /**
     * e.g. ENDPOINT_POSTS gives /wp-json/wp/v2/posts.
     */
    private static String urlForDefaultPath(String endpoint) {
        return urlForPathAndEndpoint(WP_REST_API_DEFAULT_PATH, endpoint);
    }

    private static String urlForPathAndEndpoint(String apiPath, String endpoint) {
        // Produces a path relative to the client's base, which RestClient then joins with its
        // slash handling, e.g. "/wp-json" + "/wp-newlife/v2" + "/inspirations".
        return String.format(Locale.ENGLISH, "%s%s%s", WP_REST_API_START_PATH, apiPath, endpoint);
    }
}
