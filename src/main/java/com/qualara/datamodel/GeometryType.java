package com.qualara.datamodel;

/**
 * Type of geometry held by a geographic field, the type attribute of a Geo element.
 */
public enum GeometryType {
	POINT("Point"),
	LINESTRING("LineString"),
	POLYGON("Polygon"),
	MULTIPOINT("MultiPoint"),
	MULTILINESTRING("MultiLineString"),
	MULTIPOLYGON("MultiPolygon");

	private final String value;

	private GeometryType(String value) {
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
	public static GeometryType fromString(String value) {
		if (value == null) {
			return null;
		}
		for (GeometryType v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown GeometryType: " + value);
	}
}
