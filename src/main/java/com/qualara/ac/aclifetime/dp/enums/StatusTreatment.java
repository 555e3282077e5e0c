package com.qualara.ac.aclifetime.dp.enums;

/**
 * What to do with a record whose status conflicts with its times: derive the status from the times, keep the status and conform the times to it, or discard the record.
 */
public enum StatusTreatment {
	DERIVATION,
	CONFORMANCE,
	DISCARDCONFLICTRECORD;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static StatusTreatment fromString(String name) {
		for (StatusTreatment t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
