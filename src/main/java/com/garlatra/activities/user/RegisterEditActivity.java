/*
 * Works in one of two modes, chosen by User.isLoggedIn. The title, the right button's label, the
 * prefilled form and the action run on tap all depend on that check. Registering validates the
 * form, creates the user through WPClient, then logs in with the same username and password
 * through UserActivity.loginUser. Editing validates the email, sets the fields on the current user
 * and syncs it. A progress HUD follows each request, a success closes the screen after
 * UserActivity's delay, and a failure leaves the screen open.
 */
package com.garlatra.activities.user;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.garlatra.R;
import com.garlatra.data.model.bible.BibleUserFormatting;
import com.garlatra.data.model.bible.Bookmark;
import com.garlatra.data.model.user.User;
import com.garlatra.helpers.Validation;
import com.garlatra.helpers.api.JsonTextHttpResponseHandler;
import com.garlatra.helpers.api.WPClient;
import com.github.dmcapps.viewobjectmapper.core.ViewObjectMapper;
import com.github.dmcapps.viewobjectmapper.core.annotations.ViewResourceId;

import cz.msebera.android.httpclient.Header;

/**
 * Logged out, registers a new user and logs them in; logged in, edits the current user's profile.
 * The left bar button leaves, the right one registers or saves.
 */
public class RegisterEditActivity extends UserActivity {

    private static final String TAG = RegisterEditActivity.class.getSimpleName();

    /**
     * These fields are filled by ViewObjectMapper from the annotated ids and stay null until
     * mapObjectToView runs in onCreate.
     */
    @ViewResourceId(R.id.register_et_username)
    EditText mEtUsername;
    @ViewResourceId(R.id.register_et_email)
    EditText mEtEmail;
    @ViewResourceId(R.id.register_et_first_name)
    EditText mEtFirstName;
    @ViewResourceId(R.id.register_et_last_name)
    EditText mEtLastName;
    @ViewResourceId(R.id.register_et_password)
    EditText mEtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate has set the layout, because the views are found by id; the
        // init calls below use the mapped fields.
        ViewObjectMapper.mapObjectToView(this);

        initLeftButton();
        initRightButton();
        initForm();
    }

    @Override
    int layoutId() {
        return R.layout.activity_register_edit;
    }

    @Override
    int titleResId() {
        // Read once, when UserActivity.onCreate sets the title.
        return User.isLoggedIn() ? R.string.user_register_label_title_edit : R.string.user_register_label_title_register;
    }

    /*****************************************
     * Setup
     ******************************************/

    private void initLeftButton() {
        Button leftButton = getLeftButton();
        leftButton.setText(R.string.user_register_button_title_cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything; the form's contents are dropped.
                finish();
            }
        });
    }

    private void initRightButton() {
        Button rightButton = getRightButton();
        // The label is fixed at creation, but the click handler checks the login state again on
        // each tap.
        rightButton.setText(User.isLoggedIn() ? R.string.user_register_button_title_save : R.string.user_register_button_title_register);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (User.isLoggedIn()) {
                    editCurrentUser();
                } else {
                    registerUser();
                }
            }
        });
    }

    /**
     * Editing shows the current user; the username cannot change and the password is not edited
     * here.
     */
    private void initForm() {
        if (User.isLoggedIn()) {
            User user = User.currentUser();
            mEtUsername.setText(user.getUsername());
            // Disabled because an edit cannot change the username; editCurrentUser never reads
            // this field.
            mEtUsername.setEnabled(false);
            mEtEmail.setText(user.getEmail());
            mEtFirstName.setText(user.getFirstName());
            mEtLastName.setText(user.getLastName());
            // The hidden password field is not read when editing, so an edit never changes the
            // password.
            mEtPassword.setVisibility(View.GONE);
        }
    }

    /*****************************************
     * Register
     ******************************************/

    /**
     * Needs a username, a valid email and a password.
     */
    private void registerUser() {
        // The username is trimmed, but the password is used as typed, spaces included.
        final String username = mEtUsername.getText().toString().trim();
        final String password = mEtPassword.getText().toString();
        // First name and last name are optional; only username, email and password are required
        // here.
        if (Validation.isEditTextNullOrEmpty(mEtUsername, mEtEmail) || Validation.isStringNullOrEmpty(password)) {
            showAlert(R.string.user_register_alert_fields_incomplete_title, R.string.user_register_alert_fields_incomplete_msg);
            return;
        }
        // isEmailValid shows its own alert, so a false result just stops here.
        if (!isEmailValid()) {
            return;
        }

        // The password is not stored on the user object; it goes to createUser and later to the
        // login as a separate argument.
        final User user = new User();
        user.setUsername(username);
        user.setEmail(mEtEmail.getText().toString().trim());
        user.setFirstName(mEtFirstName.getText().toString().trim());
        user.setLastName(mEtLastName.getText().toString().trim());

        // One HUD serves both the create request and the login that follows it; logInNewUser
        // changes its status instead of opening another.
        final SVProgressHUD svProgressHUD = new SVProgressHUD(this);
        svProgressHUD.showWithStatus(getString(R.string.user_register_progress_registering));

        WPClient.createUser(this, user, password, null, new JsonTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                // Logs in with the same trimmed username and raw password that the account was
                // created with.
                logInNewUser(svProgressHUD, username, password);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e(TAG, "createUser failed: " + responseString);
                // Registration failed; the screen stays open with the form filled, so the user can
                // try again.
                svProgressHUD.showErrorWithStatus(getString(R.string.user_register_progress_registration_failed));
            }
        });
    }

    /**
     * Logs the registered user in as LoginActivity does: the answer becomes the current user, the
     * password is saved and the phone's bookmark and formatting go to the account.
     */
    private void logInNewUser(final SVProgressHUD svProgressHUD, String username, final String password) {
        // The same HUD now shows login progress.
        svProgressHUD.showWithStatus(getString(R.string.user_login_progress_logging_in));
        loginUser(username, password, new JsonTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                // The response becomes the current user first, because the next line saves the
                // password on User.currentUser().
                User.updateCurrentUserForResponseString(responseString);
                User.currentUser().saveCurrentUserPasswordWithAccountManager(RegisterEditActivity.this, password);
                // These run after loginUser has already sent Bookmark.localBookmark and
                // BibleUserFormatting.localFormat with the login request.
                BibleUserFormatting.addSyncKey(RegisterEditActivity.this);
                Bookmark.removeBookmark(RegisterEditActivity.this);

                svProgressHUD.showSuccessWithStatus(getString(R.string.user_register_progress_successful_registration));
                // Closes only after the delay, so the success status can be read first.
                finishAfterDelay();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The account was created, but the user is not logged in; the screen stays open.
                svProgressHUD.showErrorWithStatus(getString(R.string.user_login_progress_failed_login));
            }
        });
    }

    /*****************************************
     * Edit
     ******************************************/

    /**
     * Sends the current user with the edited fields; the answer becomes the current user.
     */
    private void editCurrentUser() {
        // In edit mode only the email is required; the names may be empty.
        if (Validation.isEditTextNullOrEmpty(mEtEmail)) {
            showAlert(R.string.user_register_alert_fields_incomplete_title, R.string.user_register_alert_fields_incomplete_msg);
            return;
        }
        if (!isEmailValid()) {
            return;
        }

        // The changes are set on the current user object itself, then sent.
        User user = User.currentUser();
        user.setEmail(mEtEmail.getText().toString().trim());
        user.setFirstName(mEtFirstName.getText().toString().trim());
        user.setLastName(mEtLastName.getText().toString().trim());

        final SVProgressHUD svProgressHUD = new SVProgressHUD(this);
        svProgressHUD.showWithStatus(getString(R.string.user_register_progress_updating));

        WPClient.syncUser(this, user, new JsonTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                // The server's answer replaces the current user, including any fields the server
                // changed.
                User.updateCurrentUserForResponseString(responseString);
                svProgressHUD.showSuccessWithStatus(getString(R.string.user_register_progress_successful_update));
                finishAfterDelay();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The screen stays open with the edited values, so the user can try again.
                svProgressHUD.showErrorWithStatus(getString(R.string.user_register_progress_update_title));
            }
        });
    }

    /*****************************************
     * Private Methods
     ******************************************/

    private boolean isEmailValid() {
        // The email is trimmed here in the same way as the value that is stored, so surrounding
        // spaces do not fail the check.
        if (!Validation.validateEmail(mEtEmail.getText().toString().trim())) {
            showAlert(R.string.user_register_alert_invalid_email_title, R.string.user_register_alert_invalid_email_msg);
            return false;
        }
        return true;
    }

    /**
     * The OK button only dismisses the alert; the form keeps its values.
     */
    private void showAlert(int titleResId, int messageResId) {
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }
}
