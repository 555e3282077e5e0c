package com.qualara.ac.tse.settings;

/**
 * How the standard errors of the autocorrelations are computed: INDEPENDENCE_MODEL takes them as 1 / sqrt(n).
 */
public enum StdErrorMethod {
	INDEPENDENCE_MODEL;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (StdErrorMethod v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
