package com.garlatra.helpers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.garlatra.data.model.settings.AppSettings;

/**
 * Shows progress toasts while debugging. Nothing is shown when disabled or without an activity.
 */
public class DebugHelper {

	private final Activity mActivity;
	private final boolean mEnabled;

	public DebugHelper(Activity activity) {
		this(activity, AppSettings.isDebugMode(activity));
	}

	public DebugHelper(Activity activity, boolean enabled) {
		mActivity = activity;
		mEnabled = enabled;
	}

	public void showToastText(final String text) {
		if (!mEnabled || mActivity == null) {
			return;
		}
		Log.d("DebugHelper", text);
		// Callers run on worker threads too, and a toast must be made on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
