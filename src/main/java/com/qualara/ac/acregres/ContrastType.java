package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Contrast types of estimated marginal means.
 */
public enum ContrastType {
	NONE("none"),
	PAIRWISE("pairwise"),
	SIMPLE("simple");

	private final String value;

	private ContrastType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static ContrastType fromString(String value) {
		for (ContrastType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (ContrastType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
