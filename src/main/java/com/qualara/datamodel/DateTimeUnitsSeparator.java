package com.qualara.datamodel;

/**
 * Separator between the units of a date or time format.
 */
public enum DateTimeUnitsSeparator {
	SLASH("slash"),
	HYPHEN("hyphen"),
	PERIOD("period"),
	COMMA("comma"),
	SPACE("space"),
	COLON("colon");

	private final String value;

	private DateTimeUnitsSeparator(String value) {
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
	public static DateTimeUnitsSeparator fromString(String value) {
		if (value == null) {
			return null;
		}
		for (DateTimeUnitsSeparator v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown DateTimeUnitsSeparator: " + value);
	}
}
