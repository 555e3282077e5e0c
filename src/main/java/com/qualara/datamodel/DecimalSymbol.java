package com.qualara.datamodel;

/**
 * Decimal separator of a number format.
 */
public enum DecimalSymbol {
	PERIOD("period"),
	COMMA("comma");

	private final String value;

	private DecimalSymbol(String value) {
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
	public static DecimalSymbol fromString(String value) {
		if (value == null) {
			return null;
		}
		for (DecimalSymbol v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown DecimalSymbol: " + value);
	}
}
