/*
 * Starts the database install task when the screen is created and acts on its callback. A result
 * code of 1 opens the main screen and closes this one. Any other code keeps the splash open under
 * an alert that shows the exception's message, or no message when none was passed.
 */
package com.garlatra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.garlatra.R;
import com.garlatra.asyncTask.AsyncSplashDatabaseLoading;

/**
 * Launcher screen: installs the language database, then opens the main screen.
 */
public class SplashActivity extends Activity implements AsyncSplashDatabaseLoading.AsyncSplashDatabaseLoadingHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new AsyncSplashDatabaseLoading(this, this).execute();
	}

	@Override
	public void onPostExecute(int resultCode, Exception ex) {
		// Only 1 counts as success. The alert's button only dismisses it, so after a failure the
		// user stays on this screen.
		if (resultCode == 1) {
			startActivity(new Intent(this, MainActivity.class));
			// Finishing here means Back on the main screen does not return to the splash.
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.splash_loading_failed_title)
					.setMessage(ex != null ? ex.getMessage() : null)
					.setPositiveButton(R.string.dialog_ok, null)
					.show();
		}
	}
}
