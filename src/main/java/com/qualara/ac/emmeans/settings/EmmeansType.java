package com.qualara.ac.emmeans.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The scale that estimated marginal means are given on: the response or the linear predictor.
 */
public enum EmmeansType {
	RESPONSE("RESPONSE"),
	LINEAR_PREDICTOR("LINEAR_PREDICTOR");

	private final String value;

	private EmmeansType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form matches, ignoring case, or null.
	 */
	public static EmmeansType fromString(String value) {
		for (EmmeansType t : values()) {
			if (t.value.equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (EmmeansType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
