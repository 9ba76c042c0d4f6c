package com.garlatra.helpers.utility;

import java.util.TimeZone;

public class TimeUtils {

	/**
	 * The device time zone's offset from GMT right now, in milliseconds (daylight saving included).
	 */
	public static int currentTimezoneOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
}
