package com.qualara.math.statistics;

/**
 * Numeric helper functions.
 */
public final class MathFun {

	/**
	 * Relative tolerance of compareDoubles.
	 */
	private static final double EPSILON = 1.0E-12;

	private MathFun() {
	}

	/**
	 * Dot product of n elements of x and y, read from the given offsets with the given strides.
	 */
	public static double dDot(int n, double[] x, int offX, int incX, double[] y, int offY, int incY) {
		double sum = 0.0;
		for (int i = 0; i < n; i++) {
			sum += x[offX + i * incX] * y[offY + i * incY];
		}
		return sum;
	}

	/**
	 * Compares two numbers, counting them equal when they differ by no more than 1e-12 times the
	 * larger magnitude (or 1e-12 when both are below 1).
	 * 
	 * @return -1, 0 or 1 as a is less than, equal to or greater than b
	 */
	public static int compareDoubles(double a, double b) {
		double scale = Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
		if (Math.abs(a - b) <= EPSILON * scale) {
			return 0;
		}
		return a < b ? -1 : 1;
	}
}
