package com.garlatra.data.model.settings;

import android.content.Context;

import com.garlatra.BuildConfig;
import com.garlatra.helpers.Validation;

/**
 * Build-time settings of this app: which flavor it is and whether it runs in debug mode.
 */
public class AppSettings {

	private static final String FLAVOR_CHINESE = "chinese";
	private static final String FLAVOR_CANADIAN = "canadian";

	/**
	 * System property that points every server base URL at another host, e.g.
	 * "http://127.0.0.1:8080". Unset, the URLs stay as written.
	 */
	public static final String PROPERTY_BASE_URL = "garlatra.baseUrl";

	public static boolean isDebugMode(Context context) {
		return BuildConfig.DEBUG;
	}

	public static boolean isChineseApp(Context context) {
		return FLAVOR_CHINESE.equals(BuildConfig.FLAVOR);
	}

	public static boolean isCanadianApp(Context context) {
		return FLAVOR_CANADIAN.equals(BuildConfig.FLAVOR);
	}

	/**
	 * Replaces the scheme and host of url with the garlatra.baseUrl property when it is set; the
	 * path is kept, so "https://db.example/" becomes "http://127.0.0.1:8080/".
	 */
	public static String baseUrl(String url) {
		String override = System.getProperty(PROPERTY_BASE_URL);
		return Validation.isStringNullOrEmpty(override) ? url : url.replaceFirst("^https?://[^/]+", override);
	}
}
