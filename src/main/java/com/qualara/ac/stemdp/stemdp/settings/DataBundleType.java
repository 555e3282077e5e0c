package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Kind of input the job prepares: regular data (values at locations and times) or point
 * occurrences (events at coordinates and times).
 */
public enum DataBundleType {
	REGULAR, POINT_OCCURRENCE, UNKNOWN;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (int i = 0; i < result.length; i++) {
			result[i] = values()[i].name();
		}
		return result;
	}
}
