package com.garlatra.helpers.utility;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

	/**
	 * Rounds half up to the given number of decimal places, so round(2.345, 2) gives 2.35.
	 */
	public static double round(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
