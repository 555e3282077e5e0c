package com.qualara.ac.tse.settings;

/**
 * The jobs of the time-series exploration: SERIES_COLLECT gathers the chosen series, UNIVARIATE computes their statistics.
 */
public enum MRJobType {
	SERIES_COLLECT,
	UNIVARIATE;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (MRJobType v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
