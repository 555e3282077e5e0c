package com.qualara.datamodel;

/**
 * Measurement level of a field, the measure attribute of a Field element.
 */
public enum Measure {
	CONTINUOUS("continuous"),
	NOMINAL("nominal"),
	ORDINAL("ordinal"),
	FLAG("flag"),
	DISCRETE("discrete"),
	TYPELESS("typeless");

	private final String value;

	private Measure(String value) {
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
	public static Measure fromString(String value) {
		if (value == null) {
			return null;
		}
		for (Measure v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown Measure: " + value);
	}
}
