package com.qualara.ac.tsc.settings;

/**
 * How the Expert Modeler forecasts its test sets: one step or many steps ahead.
 */
public enum ForecastMethod {
	OneStep, MultiStep;

	public static String[] valueBounds() {
		ForecastMethod[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
