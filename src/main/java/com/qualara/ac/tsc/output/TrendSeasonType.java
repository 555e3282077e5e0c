package com.qualara.ac.tsc.output;

/**
 * Trend and season components of an exponential smoothing model.
 */
public enum TrendSeasonType {
	none, additive, damped, multiplicative;

	/**
	 * @return the trend types: none, additive, damped and multiplicative
	 */
	public static String[] trendBounds() {
		return new String[] {none.toString(), additive.toString(), damped.toString(), multiplicative.toString()};
	}

	/**
	 * @return the season types: none, additive and multiplicative
	 */
	public static String[] seasonBounds() {
		return new String[] {none.toString(), additive.toString(), multiplicative.toString()};
	}
}
