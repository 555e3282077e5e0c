package com.qualara.ac.tsc.settings;

/**
 * How exhaustive ARIMA search bounds its orders: a range of lags for each order, or a maximum sum
 * of the orders.
 */
public enum ExhaustiveArimaType {
	LagRange, MaxOrderSum;

	public static String[] valueBounds() {
		ExhaustiveArimaType[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}
}
