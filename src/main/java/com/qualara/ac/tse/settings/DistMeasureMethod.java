package com.qualara.ac.tse.settings;

/**
 * The distance measure of the clustering of the series.
 */
public enum DistMeasureMethod {
	LOG_LIKELIHOOD;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (DistMeasureMethod v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
