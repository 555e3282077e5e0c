package com.qualara.datamodel;

/**
 * Whether a field holds single values or lists, the structure attribute of a Field element.
 */
public enum Structure {
	PRIMITIVE("primitive"),
	LIST("list");

	private final String value;

	private Structure(String value) {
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
	public static Structure fromString(String value) {
		if (value == null) {
			return null;
		}
		for (Structure v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown Structure: " + value);
	}
}
