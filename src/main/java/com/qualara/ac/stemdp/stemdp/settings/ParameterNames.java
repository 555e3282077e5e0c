/*
 * Holds the string choices for the intensity measure and the bandwidth unit. The unit strings
 * equal the BandWidthUnit constant names, which getEnum matches with case ignored.
 */
package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Choice values of the stemdp parameters.
 */
public class ParameterNames {
	public static final String INTENSITYMEASURE_ENUM_KED = "KDE";
	public static final String INTENSITYMEASURE_ENUM_COUNT = "COUNT";

	public static final String BAND_WIDTH_UNIT_FEET = "FEET";
	public static final String BAND_WIDTH_UNIT_METER = "METER";
	public static final String BAND_WIDTH_UNIT_MILE = "MILE";
	public static final String BAND_WIDTH_UNIT_DEGREE = "DEGREE";
}
