package com.qualara.ac.tsc.outlier;

/**
 * How outliers are found while a model is built: not at all, or automatically.
 */
public enum OutlierDetectMethod {
	ENO("non"), EAUTO("auto");

	private final String name;

	OutlierDetectMethod(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static String[] valueBounds() {
		OutlierDetectMethod[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
