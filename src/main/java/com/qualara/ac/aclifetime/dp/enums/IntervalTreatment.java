package com.qualara.ac.aclifetime.dp.enums;

/**
 * What to do with a record whose interval ends before it begins: discard it, or discover the interval by swapping its ends.
 */
public enum IntervalTreatment {
	DISCARDCONFLICTRECORD,
	DISCOVER;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static IntervalTreatment fromString(String name) {
		for (IntervalTreatment t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
