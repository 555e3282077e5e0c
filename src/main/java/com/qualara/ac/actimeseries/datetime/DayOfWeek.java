/*
 * Seven weekday constants in Sunday-first order, with a helper that lists their names as strings
 * in that same order.
 */
package com.qualara.ac.actimeseries.datetime;

import java.util.ArrayList;
import java.util.List;

/**
 * Days of the week, Sunday first.
 */
public enum DayOfWeek {
	SUNDAY,
	MONDAY,
	TUESDAY,
	WEDNESDAY,
	THURSDAY,
	FRIDAY,
	SATURDAY;

	public static List<String> allStringValues() {
		List<String> result = new ArrayList<String>();
		for (DayOfWeek d : values()) {
			result.add(d.name());
		}
		return result;
	}
}
