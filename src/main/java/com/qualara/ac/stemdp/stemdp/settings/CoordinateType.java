/*
 * Names the two kinds of location coordinates and lists their constant names as strings, in
 * declaration order.
 */
package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Kind of coordinates of the locations.
 */
public enum CoordinateType {
	TWO_D, GEOGRAPHIC;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (int i = 0; i < result.length; i++) {
			result[i] = values()[i].name();
		}
		return result;
	}
}
