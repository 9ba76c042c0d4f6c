package com.garlatra.activities.user;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;

import com.garlatra.R;
import com.garlatra.data.model.bible.BibleUserFormatting;
import com.garlatra.data.model.bible.Bookmark;
import com.garlatra.helpers.api.WPClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Base of the account screens: shows the subclass's layout and title, gives it the two bar
 * buttons of that layout (user_btn_left, user_btn_right) and logs a user in.
 */
public abstract class UserActivity extends ActionBarActivity {

    /** Long enough for the result status to be read before the screen closes. */
    private static final long FINISH_DELAY_MS = 1500;

    abstract int layoutId();

    abstract int titleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        setTitle(titleResId());
    }

    protected Button getLeftButton() {
        return (Button) findViewById(R.id.user_btn_left);
    }

    protected Button getRightButton() {
        return (Button) findViewById(R.id.user_btn_right);
    }

    /**
     * Closes the screen once the status shown last has had time to be read.
     */
    protected void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, FINISH_DELAY_MS);
    }

    /**
     * Logs the user in, handing the phone's own bookmark and Bible formatting (either may be
     * null) to the account.
     */
    protected void loginUser(String username, String password, AsyncHttpResponseHandler responseHandler) {
        WPClient.login(this, username, password,
                Bookmark.localBookmark(this), BibleUserFormatting.localFormat(this), responseHandler);
    }
}
