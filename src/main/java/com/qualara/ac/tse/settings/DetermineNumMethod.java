package com.qualara.ac.tse.settings;

/**
 * How the number of clusters of the series is determined.
 */
public enum DetermineNumMethod {
	DETERMINE_AUTO;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (DetermineNumMethod v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
