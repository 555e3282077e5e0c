package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Unit of the KDE bandwidth, with its length in meters (a degree of latitude for DEGREE).
 */
public enum BandWidthUnit {
	FEET(0.3048), METER(1.0), MILE(1609.344), DEGREE(111320.0);

	private final double meters;

	BandWidthUnit(double meters) {
		this.meters = meters;
	}

	public double getMeters() {
		return meters;
	}

	/**
	 * @return the unit of that name, case ignored, or null for another text
	 */
	public static BandWidthUnit getEnum(String name) {
		for (BandWidthUnit u : values()) {
			if (u.name().equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}
}
