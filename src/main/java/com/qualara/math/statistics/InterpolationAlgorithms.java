package com.qualara.math.statistics;

import java.util.List;

/**
 * Interpolation through tabulated points.
 */
public final class InterpolationAlgorithms {

	private InterpolationAlgorithms() {
	}

	/**
	 * Monotone piecewise cubic Hermite interpolation (Fritsch-Carlson) through the points
	 * (xs[i], ys[i]); xs must be ascending. Outside [xs[0], xs[n-1]] the end values are returned.
	 * The last x may be infinite: that segment then keeps the value at its left end.
	 */
	public static double monotoneCubicInterpolation(List<Double> xs, List<Double> ys, double x) {
		int n = xs.size();
		if (n == 1 || x <= xs.get(0)) {
			return ys.get(0);
		}
		if (x >= xs.get(n - 1)) {
			return ys.get(n - 1);
		}
		// secant slopes
		double[] d = new double[n - 1];
		for (int k = 0; k < n - 1; k++) {
			d[k] = (ys.get(k + 1) - ys.get(k)) / (xs.get(k + 1) - xs.get(k));
		}
		// tangents: end secants at the ends, the mean of the neighbouring secants inside, and 0
		// where the data turns
		double[] m = new double[n];
		m[0] = d[0];
		m[n - 1] = d[n - 2];
		for (int k = 1; k < n - 1; k++) {
			m[k] = d[k - 1] * d[k] <= 0 ? 0.0 : (d[k - 1] + d[k]) / 2.0;
		}
		// limits the tangents so each segment stays monotone
		for (int k = 0; k < n - 1; k++) {
			if (d[k] == 0.0) {
				m[k] = 0.0;
				m[k + 1] = 0.0;
			} else {
				double alpha = m[k] / d[k];
				double beta = m[k + 1] / d[k];
				double norm = alpha * alpha + beta * beta;
				if (norm > 9.0) {
					double tau = 3.0 / Math.sqrt(norm);
					m[k] = tau * alpha * d[k];
					m[k + 1] = tau * beta * d[k];
				}
			}
		}
		int k = 0;
		while (x >= xs.get(k + 1)) {
			k++;
		}
		double h = xs.get(k + 1) - xs.get(k);
		if (Double.isInfinite(h)) {
			return ys.get(k);
		}
		double t = (x - xs.get(k)) / h;
		double t2 = t * t;
		double t3 = t2 * t;
		return (2 * t3 - 3 * t2 + 1) * ys.get(k) + (t3 - 2 * t2 + t) * h * m[k]
				+ (-2 * t3 + 3 * t2) * ys.get(k + 1) + (t3 - t2) * h * m[k + 1];
	}
}
