/*
 * Runs the login screen, where a username or email and a password are entered and sent through the
 * inherited loginUser call with a response handler. Both fields share one text watcher that
 * recolours the login button whenever their completeness changes. A click with a missing field
 * only shows an alert. Otherwise a progress HUD stays up until the handler dismisses it. Success
 * rebuilds the current user from the response, stores the password, attaches the sync key and
 * clears local bookmarks before closing the screen. Failure parses the body to tell rejected
 * credentials from other errors.
 */
package com.garlatra.activities.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.garlatra.R;
import com.garlatra.data.model.bible.BibleUserFormatting;
import com.garlatra.data.model.bible.Bookmark;
import com.garlatra.data.model.user.User;
import com.garlatra.helpers.TextWatcherAfterTextChangedOnly;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.api.JsonTextHttpResponseHandler;
import com.github.dmcapps.viewobjectmapper.core.ViewObjectMapper;
import com.github.dmcapps.viewobjectmapper.core.annotations.ViewResourceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends UserActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    @ViewResourceId(R.id.login_et_username_or_email)
    EditText mEtUsername;
    @ViewResourceId(R.id.login_et_password)
    EditText mEtPassword;
    @ViewResourceId(R.id.login_btn_login)
    Button mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the annotated view fields, which the init calls below read through
        // updateLoginButtonStyling, so it has to run before them.
        ViewObjectMapper.mapObjectToView(this);

        initRightButton();
        initLeftButton();
        initForm();
    }

    @Override
    int layoutId() {
        return R.layout.activity_login;
    }

    @Override
    int titleResId() {
        return R.string.user_login_label_title_normal;
    }

    /**
     * The same completeness check that colours the button guards the request, so a grey button
     * never starts a network call.
     */
    public void onLoginClick(View view) {
        if (!areRequiredFieldsComplete()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.user_login_alert_fields_incomplete_title)
                    .setMessage(R.string.user_login_alert_fields_incomplete_msg)
                    .setPositiveButton(R.string.dialog_ok, null);
            alert.create().show();
            return;
        }

        // Final so the anonymous handler can reach it, and each callback dismisses it at once
        // before showing a success or error status.
        final SVProgressHUD svProgressHUD = new SVProgressHUD(this);
        svProgressHUD.showWithStatus(getString(R.string.user_login_progress_logging_in));

        final String password = mEtPassword.getText().toString();
        loginUser(mEtUsername.getText().toString(), password,
                new JsonTextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        Log.d(TAG, String.format(Locale.ENGLISH, "createUser.onSuccess: Status Code: %s", statusCode));
                        Log.d(TAG, String.format(Locale.ENGLISH, "createUser.onSuccess: Content: %s", responseString));
                        svProgressHUD.dismissImmediately();

                        // Setup user object
                        // Update password in account manager because we validated the user
                        // Add users bookmarks and highlights to account
                        // Remove bookmarks and highlights from phone
                        User.updateCurrentUserForResponseString(responseString);
                        // The password saved is the one sent, even if the field was edited during
                        // the request.
                        User.currentUser().saveCurrentUserPasswordWithAccountManager(LoginActivity.this, password);

                        // Runs after the user object is replaced from the response, so the sync
                        // key and the bookmark removal follow the newly logged-in account.
                        BibleUserFormatting.addSyncKey(LoginActivity.this);
                        Bookmark.removeBookmark(LoginActivity.this);

                        svProgressHUD.showSuccessWithStatus(LoginActivity.this.getString(R.string.user_login_progress_successful_login));
                        finishAfterDelay();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, String.format(Locale.ENGLISH, "createUser.onFailure: Error: %s", throwable));
                        Log.e(TAG, String.format(Locale.ENGLISH, "createUser.onFailure: Content: %s", responseString));
                        svProgressHUD.dismissImmediately();

                        // A null response body, or one that is not a JSON object (such as a
                        // proxy's error page), gives a null map, which the check below handles. A
                        // "code" value that is not the exact string never matches.
                        Map<String, String> map = null;
                        try {
                            // Gson maps a JSON object body into a raw HashMap, so the value under
                            // "code" is whatever type the JSON held.
                            map = new Gson().fromJson(responseString, HashMap.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        // For example, a body of {"code":"rest_not_logged_in"} shows the
                        // invalid-login message, while a timeout, a server error page or any other
                        // code shows the general failure message.
                        if (map != null && "rest_not_logged_in".equals(map.get("code"))) {
                            svProgressHUD.showErrorWithStatus(LoginActivity.this.getString(R.string.user_login_progress_invalid_login));
                        } else {
                            svProgressHUD.showErrorWithStatus(LoginActivity.this.getString(R.string.user_login_progress_failed_login));
                        }
                    }
                });
    }

    private void initForm() {
        // One watcher instance serves both fields, so an edit in either one re-evaluates the pair
        // together.
        TextWatcherAfterTextChangedOnly textWatcher = new TextWatcherAfterTextChangedOnly() {
            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonStyling();
            }
        };
        mEtUsername.addTextChangedListener(textWatcher);
        mEtPassword.addTextChangedListener(textWatcher);
        // Sets the colour for the starting contents, since the watcher only fires on later edits;
        // empty fields start light gray.
        updateLoginButtonStyling();
    }

    /**
     * The button colour and the click guard both depend on this single result, so they always
     * agree.
     */
    public boolean areRequiredFieldsComplete() {
        return !Validation.isEditTextNullOrEmpty(mEtUsername, mEtPassword);
    }

    /**
     * Swaps this screen for registration; finish after startActivity removes login from the back
     * stack, so Back from registration does not return here.
     */
    private void initRightButton() {
        getRightButton().setText(R.string.user_login_button_title_register);
        getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterEditActivity.class);
                startActivity(intent);
                // Must follow startActivity to apply the flip animation to that transition.
                overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                finish();
            }
        });
    }

    /**
     * Skipping closes the screen without any request or change to the stored user.
     */
    private void initLeftButton() {
        getLeftButton().setText(R.string.user_login_button_title_skip);
        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Starts from light gray and switches colour only when both fields pass the completeness
     * check.
     */
    private void updateLoginButtonStyling() {
        int backgroundColor = getResources().getColor(R.color.light_gray);
        if (areRequiredFieldsComplete()) {
            backgroundColor = getResources().getColor(R.color.tell_me_more);
        }
        mBtnLogin.setBackgroundColor(backgroundColor);
    }
}
