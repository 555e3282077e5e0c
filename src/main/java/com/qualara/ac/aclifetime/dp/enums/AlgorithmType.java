package com.qualara.ac.aclifetime.dp.enums;

/**
 * The kind of lifetime analysis: of one event a subject, or of recurrent events.
 */
public enum AlgorithmType {
	STANDARD,
	RECURRENT;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static AlgorithmType fromString(String name) {
		for (AlgorithmType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}
}
