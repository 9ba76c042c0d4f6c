package com.garlatra.helpers.utility;

import android.content.Context;

public class GarlatraUtil {

	/**
	 * The string resource named key (e.g. "about_us_text") in the context's current resources,
	 * formatted with formatArgs when any are given; null formats nothing.
	 */
	public static String buildStringForKey(Context context, String key, Object[] formatArgs) {
		int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
		if (formatArgs == null || formatArgs.length == 0) {
			return context.getString(resId);
		}
		return context.getString(resId, formatArgs);
	}
}
