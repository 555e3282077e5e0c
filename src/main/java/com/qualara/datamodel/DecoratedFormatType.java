package com.qualara.datamodel;

/**
 * Kind of value a decorated format applies to.
 */
public enum DecoratedFormatType {
	NUMBER("number"),
	CURRENCY("currency"),
	PERCENT("percent"),
	DATE("date"),
	TIME("time"),
	STRING("string");

	private final String value;

	private DecoratedFormatType(String value) {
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
	public static DecoratedFormatType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (DecoratedFormatType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown DecoratedFormatType: " + value);
	}
}
