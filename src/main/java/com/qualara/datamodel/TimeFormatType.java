package com.qualara.datamodel;

/**
 * Layout of a time format.
 */
public enum TimeFormatType {
	HHMM("hhmm"),
	HHMMSS("hhmmss"),
	MMSS("mmss");

	private final String value;

	private TimeFormatType(String value) {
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
	public static TimeFormatType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (TimeFormatType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown TimeFormatType: " + value);
	}
}
