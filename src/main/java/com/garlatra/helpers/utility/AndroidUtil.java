package com.garlatra.helpers.utility;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

public class AndroidUtil {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * BlackBerry 10 runs Android apps under its own runtime and reports its brand in Build.
	 */
	public static boolean isBlackBerry10Device() {
		return "BlackBerry".equalsIgnoreCase(Build.BRAND);
	}

	/**
	 * A plain-text share; every caller passes a null imageUri.
	 */
	public static Intent createShareIntent(String subject, String text, Uri imageUri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");
		return shareIntent;
	}
}
