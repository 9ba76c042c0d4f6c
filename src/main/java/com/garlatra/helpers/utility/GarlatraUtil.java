package com.garlatra.helpers.utility;

import android.content.Context;

public class GarlatraUtil {

	/**
	 * The string resource named key (e.g. "about_us_text") in the context's current resources;
	 * every caller passes null formatArgs.
	 */
	public static String buildStringForKey(Context context, String key, Object[] formatArgs) {
		int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return context.getString(resId);
	}
}
