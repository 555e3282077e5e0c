package com.qualara.ac.emmeans.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The constant that a covariate is held at: its mean or a given value.
 */
public enum ConstantType {
	MEAN("MEAN"),
	VALUE("VALUE");

	private final String value;

	private ConstantType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form matches, ignoring case, or null.
	 */
	public static ConstantType fromString(String value) {
		for (ConstantType t : values()) {
			if (t.value.equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (ConstantType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
