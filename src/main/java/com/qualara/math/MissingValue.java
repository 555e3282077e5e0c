package com.qualara.math;

/**
 * The system missing value of numeric computations: NaN. A result that cannot be computed is set
 * to it, and every NaN counts as missing.
 */
public final class MissingValue {

	private MissingValue() {
	}

	public static double getMissing() {
		return Double.NaN;
	}

	public static boolean isMissing(double value) {
		return Double.isNaN(value);
	}
}
