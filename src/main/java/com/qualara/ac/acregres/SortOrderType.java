package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort order of factor categories.
 */
public enum SortOrderType {
	ASCENDING("ascending"),
	DESCENDING("descending");

	private final String value;

	private SortOrderType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static SortOrderType fromString(String value) {
		for (SortOrderType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (SortOrderType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
