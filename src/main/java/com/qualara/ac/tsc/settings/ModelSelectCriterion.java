package com.qualara.ac.tsc.settings;

/**
 * The criterion by which the Expert Modeler ranks candidate models.
 */
public enum ModelSelectCriterion {
	AIC, BIC;

	public static String[] valueBounds() {
		ModelSelectCriterion[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
