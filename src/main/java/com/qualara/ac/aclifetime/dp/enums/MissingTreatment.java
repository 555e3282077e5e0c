package com.qualara.ac.aclifetime.dp.enums;

/**
 * What to do with a record whose strata or group field is missing: discard it, or treat the missing value as a category of its own.
 */
public enum MissingTreatment {
	DISCARD,
	TREATASNEW;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static MissingTreatment fromString(String name) {
		for (MissingTreatment t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
