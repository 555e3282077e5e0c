package com.qualara.ac.tcm.modeling.parameter;

/**
 * Where the maximum lag comes from: the default of the parameter, or the value the user gives.
 */
public enum LagValueSource {
	USE_DEFAULT, USER_SPECIFIED;

	public static String[] allStringValues() {
		LagValueSource[] values = values();
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].toString();
		}
		return names;
	}
}
