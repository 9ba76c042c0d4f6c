package com.garlatra.data.model.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.garlatra.helpers.Validation;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;

import org.json.JSONObject;

/**
 * A user of the WordPress API. The logged-in user is kept in memory as the current user; the
 * password is kept in Android's AccountManager under an account named by the username.
 */
public class User {
    private static final String TAG = User.class.getSimpleName();

    private static User mCurrentUser;

    @SerializedName("id")
    private int mId;
    @SerializedName("username")
    private String mUsername;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("roles")
    private RealmList<Role> mRoles;
    @SerializedName("which_faith")
    private String mWhichFaith;
    @SerializedName("is_of_faith")
    private String mIsOfFaith;
    @SerializedName("faith_engagement")
    private int mFaithEngagement;
    @SerializedName("user_timezone")
    private String mUserTimezone;
    @SerializedName("bible_format")
    private JSONObject mBibleFormat;
    @SerializedName("bible_bookmark")
    private JSONObject mBibleBookmark;
    @SerializedName("simplefavorites")
    private RealmList<Church> mFavoriteChurches;
    @SerializedName("simplefavorites_status")
    private JSONObject mFavoriteChurchesStatus;
    @SerializedName("user_inspiration")
    private JSONObject mInspirationGroup;

    /**
     * Sent on registration only; the API never returns it. Mutually exclusive with fb_id
     * (see WPClient.createUser).
     */
    public String password;
    /**
     * The Facebook id of a user who signs in with Facebook instead of a password.
     */
    public String fb_id;

    /*****************************************
     * Current User
     ******************************************/

    public static User currentUser() {
        return mCurrentUser;
    }

    public static boolean isLoggedIn() {
        return mCurrentUser != null;
    }

    /**
     * Parses an API answer with UserGson and makes it the current user. The answer never holds the
     * credentials, so the Facebook id of the same user is carried over.
     */
    public static void updateCurrentUserForResponseString(String responseString) {
        User user = UserGson.build().fromJson(responseString, User.class);
        if (mCurrentUser != null && mCurrentUser.mId == user.mId) {
            user.fb_id = mCurrentUser.fb_id;
        }
        Log.d(TAG, "Current user: " + user.getUsername());
        mCurrentUser = user;
    }

    /**
     * The password saved for this user's account, or null when none is saved.
     */
    public String passwordForCurrentUser(Context context) {
        return AccountManager.get(context).getPassword(account(context));
    }

    /**
     * Adds this user's account with the password, or replaces the password of an existing one.
     */
    public void saveCurrentUserPasswordWithAccountManager(Context context, String password) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = account(context);
        if (!accountManager.addAccountExplicitly(account, password, null)) {
            accountManager.setPassword(account, password);
        }
    }

    public boolean isFacebookUser() {
        return !Validation.isStringNullOrEmpty(fb_id);
    }

    public String facebookId() {
        return fb_id;
    }

    /** The account of this app's type named by the username. */
    private Account account(Context context) {
        return new Account(mUsername, context.getPackageName());
    }

    /*****************************************
     * Getters and Setters
     ******************************************/

    public void setId(int id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public RealmList<Role> getRoles() {
        return mRoles;
    }

    public void setRoles(RealmList<Role> roles) {
        mRoles = roles;
    }

    public void setWhichFaith(String whichFaith) {
        mWhichFaith = whichFaith;
    }

    public void setIsOfFaith(String isOfFaith) {
        mIsOfFaith = isOfFaith;
    }

    public int getFaithEngagement() {
        return mFaithEngagement;
    }

    public void setFaithEngagement(int faithEngagement) {
        mFaithEngagement = faithEngagement;
    }

    public String getUserTimezone() {
        return mUserTimezone;
    }

    public void setUserTimezone(String userTimezone) {
        mUserTimezone = userTimezone;
    }

    public JSONObject getBibleFormat() {
        return mBibleFormat;
    }

    public void setBibleFormat(JSONObject bibleFormat) {
        mBibleFormat = bibleFormat;
    }

    public JSONObject getBibleBookmark() {
        return mBibleBookmark;
    }

    public void setBibleBookmark(JSONObject bibleBookmark) {
        mBibleBookmark = bibleBookmark;
    }

    public RealmList<Church> getFavoriteChurches() {
        return mFavoriteChurches;
    }

    public void setFavoriteChurches(RealmList<Church> favoriteChurches) {
        mFavoriteChurches = favoriteChurches;
    }

    public JSONObject getFavoriteChurchesStatus() {
        return mFavoriteChurchesStatus;
    }

    public void setFavoriteChurchesStatus(JSONObject favoriteChurchesStatus) {
        mFavoriteChurchesStatus = favoriteChurchesStatus;
    }

    public JSONObject getInspirationGroup() {
        return mInspirationGroup;
    }

    public void setInspirationGroup(JSONObject inspirationGroup) {
        mInspirationGroup = inspirationGroup;
    }
}
