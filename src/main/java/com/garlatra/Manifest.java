/*
 * Holds two permission name strings as constants inside a nested permission class, for use from
 * code.
 */
package com.garlatra;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.garlatra_international.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.garlatra.permission.MAPS_RECEIVE";
	}
}
