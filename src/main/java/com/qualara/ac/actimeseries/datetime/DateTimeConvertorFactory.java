package com.qualara.ac.actimeseries.datetime;

/**
 * Creates date-time convertors.
 */
public class DateTimeConvertorFactory {

	/**
	 * @param startTime the time of the first point, in seconds since 1970-01-01 UTC
	 * @param endTime the time of the last point
	 * @param settings the layout of the points
	 */
	public static DateTimeConvertor create(double startTime, double endTime, ConvertorSettings settings) {
		return new DateTimeConvertor(startTime, endTime, settings);
	}
}
