package com.qualara.datamodel;

/**
 * Layout of a date format.
 */
public enum DateFormatType {
	DDMMYY("ddmmyy"),
	MMDDYY("mmddyy"),
	YYMMDD("yymmdd"),
	YYDDD("yyddd"),
	MMYY("mmyy"),
	QQYY("qqyy"),
	WKYY("wkyy");

	private final String value;

	private DateFormatType(String value) {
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
	public static DateFormatType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (DateFormatType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown DateFormatType: " + value);
	}
}
