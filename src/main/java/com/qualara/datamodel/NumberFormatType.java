package com.qualara.datamodel;

/**
 * Kind of a number format.
 */
public enum NumberFormatType {
	STANDARD("standard"),
	SCIENTIFIC("scientific"),
	CURRENCY("currency"),
	PERCENT("percent");

	private final String value;

	private NumberFormatType(String value) {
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
	public static NumberFormatType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (NumberFormatType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown NumberFormatType: " + value);
	}
}
