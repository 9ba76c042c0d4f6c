/*
 * Reports connectivity by delegating to AndroidUtil.isNetworkAvailable.
 */
package com.garlatra.helpers.utility;

import android.content.Context;

public class NetworkMonitorUtils {

	public static boolean isConnected(Context context) {
		return AndroidUtil.isNetworkAvailable(context);
	}
}
