package com.qualara.ac.aclifetime.dp.enums;

/**
 * The status of an observed lifetime. None marks a record without a usable status.
 */
public enum StatusType {
	None,
	Failure,
	LeftCensored,
	RightCensored,
	IntervalCensored;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static StatusType fromString(String name) {
		for (StatusType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
