package com.qualara.ac.tsc.settings;

/**
 * How the Expert Modeler weighs the models that it outputs together.
 */
public enum WeightType {
	AVERAGE, CRITERION;

	public static String[] valueBounds() {
		WeightType[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
