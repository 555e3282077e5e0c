package com.qualara.ac.acregres;

import java.util.ArrayList;
import java.util.List;

/**
 * Which category of the target serves as the reference.
 */
public enum RefCategType {
	FIRST_CATEG("first"),
	LAST_CATEG("last"),
	VALUE_CATEG("value");

	private final String value;

	private RefCategType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Returns the constant whose string form or name matches, ignoring case, or null.
	 */
	public static RefCategType fromString(String value) {
		for (RefCategType t : values()) {
			if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return null;
	}

	/** @return the string forms of all constants */
	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (RefCategType t : values()) {
			result.add(t.value);
		}
		return result;
	}
}
