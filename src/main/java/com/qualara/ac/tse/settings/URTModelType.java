package com.qualara.ac.tse.settings;

/**
 * The model of the unit root test.
 */
public enum URTModelType {
	WINT;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (URTModelType v : values()) {
			result[v.ordinal()] = v.name();
		}
		return result;
	}
}
