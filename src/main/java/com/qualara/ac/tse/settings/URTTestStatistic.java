package com.qualara.ac.tse.settings;

/**
 * The statistic of the unit root test.
 */
public enum URTTestStatistic {
	NORMALIZED;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (URTTestStatistic v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
