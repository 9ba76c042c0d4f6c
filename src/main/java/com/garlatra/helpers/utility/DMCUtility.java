package com.garlatra.helpers.utility;

public class DMCUtility {

	/**
	 * True when the text is a whole number that fits in a long, such as "42" or "-7".
	 */
	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
