package com.qualara.ac.actimeseries.datetime;

import java.util.ArrayList;
import java.util.List;

/**
 * The interval between the points of a time series.
 */
public enum TimeInterval {
	YEAR,
	QUARTER,
	MONTH,
	WEEK,
	DAY,
	HOUR,
	MINUTE,
	SECOND,
	CYCLIC_PERIOD,
	UNKNOWN;

	/** @return whether the interval is a calendar or clock unit, not a cyclic period */
	public static boolean isStdDateTime(TimeInterval interval) {
		return interval != null && interval.ordinal() <= SECOND.ordinal();
	}

	/** @return the names that an input interval parameter accepts */
	public static List<String> inputStringValues() {
		List<String> result = new ArrayList<String>();
		for (TimeInterval t : values()) {
			result.add(t.name());
		}
		return result;
	}
}
