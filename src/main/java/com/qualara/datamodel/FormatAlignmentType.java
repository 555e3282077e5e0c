package com.qualara.datamodel;

/**
 * Alignment of formatted values, the alignment attribute of the format elements.
 */
public enum FormatAlignmentType {
	LEFT("left"),
	RIGHT("right"),
	CENTER("center");

	private final String value;

	private FormatAlignmentType(String value) {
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
	public static FormatAlignmentType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (FormatAlignmentType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown FormatAlignmentType: " + value);
	}
}
