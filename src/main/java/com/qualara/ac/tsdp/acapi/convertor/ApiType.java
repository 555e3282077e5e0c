package com.qualara.ac.tsdp.acapi.convertor;

/**
 * How the convertor API picks its time points: TIME between a start and an end time, NEWEST by
 * offsets from the last observation.
 */
public enum ApiType {
	TIME,
	NEWEST;

	public static String[] allStringValues() {
		String[] result = new String[values().length];
		for (ApiType t : values()) {
			result[t.ordinal()] = t.name();
		}
		return result;
	}
}
