package com.qualara.datamodel;

/**
 * Digit grouping separator of a number format.
 */
public enum NumberGroupingSymbol {
	NONE("none"),
	PERIOD("period"),
	COMMA("comma"),
	SPACE("space");

	private final String value;

	private NumberGroupingSymbol(String value) {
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
	public static NumberGroupingSymbol fromString(String value) {
		if (value == null) {
			return null;
		}
		for (NumberGroupingSymbol v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown NumberGroupingSymbol: " + value);
	}
}
