package com.qualara.datamodel;

/**
 * Role of a field in modelling, the role attribute of a Field element.
 */
public enum Role {
	INPUT("input"),
	TARGET("target"),
	BOTH("both"),
	NONE("none"),
	RECORD_ID("recordId");

	private final String value;

	private Role(String value) {
		this.value = value;
	}

	/**
	 * Returns the attribute value written to XML.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the constant whose value matches, ignoring case. A null value gives null; an unknown
	 * one throws IllegalArgumentException.
	 */
	public static Role fromString(String value) {
		if (value == null) {
			return null;
		}
		for (Role v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown Role: " + value);
	}
}
