package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Adjustments of the significance level for multiple comparisons.
 */
public enum PAdjustType {
	LSD("lsd");

	private final String value;

	private PAdjustType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static PAdjustType fromString(String value) {
		for (PAdjustType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (PAdjustType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
