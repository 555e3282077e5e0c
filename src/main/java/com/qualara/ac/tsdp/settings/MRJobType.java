package com.qualara.ac.tsdp.settings;

/**
 * The passes of the time-series data preparation: COMPUTING detects the time range and the
 * categories of the dimensions, TRANSPOSE aggregates the records into series.
 */
public enum MRJobType {
	COMPUTING,
	TRANSPOSE;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (MRJobType t : values()) {
			result[t.ordinal()] = t.name();
		}
		return result;
	}
}
