package com.qualara.ac.tse.settings;

/**
 * Where the layout of the series comes from: INPUT_CONTAINER reads it from the output of the time-series data preparation.
 */
public enum TSEValueSource {
	INPUT_CONTAINER;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (TSEValueSource v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
