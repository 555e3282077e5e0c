package com.qualara.datamodel;

/**
 * Storage type of a field's values, the storage attribute of a Field element.
 */
public enum Storage {
	INT("integer"),
	REAL("real"),
	STRING("string"),
	DATE("date"),
	TIME("time"),
	TIMESTAMP("timestamp"),
	UNKNOWN("unknown");

	private final String value;

	private Storage(String value) {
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
	public static Storage fromString(String value) {
		if (value == null) {
			return null;
		}
		for (Storage v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown Storage: " + value);
	}
}
