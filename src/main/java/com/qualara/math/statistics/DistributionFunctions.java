package com.qualara.math.statistics;

/**
 * Cumulative distribution functions.
 */
public final class DistributionFunctions {

	private static final int MAX_ITERATIONS = 1000;
	private static final double EPSILON = 1.0E-15;
	private static final double TINY = 1.0E-300;

	/** Lanczos coefficients for g = 7, n = 9. */
	private static final double[] LANCZOS = { 0.99999999999980993, 676.5203681218851,
			-1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905,
			-0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7 };

	private DistributionFunctions() {
	}

	/**
	 * Chi-square distribution function: P(X <= x) for df degrees of freedom, which is the
	 * regularized lower incomplete gamma function P(df/2, x/2).
	 */
	public static double cdfChi(double x, double df) {
		if (Double.isNaN(x) || Double.isNaN(df) || df <= 0) {
			return Double.NaN;
		}
		if (x <= 0) {
			return 0.0;
		}
		return regularizedGammaP(df / 2.0, x / 2.0);
	}

	/**
	 * P(a, x), by its series for x < a + 1 and by the continued fraction of Q(a, x) otherwise.
	 */
	private static double regularizedGammaP(double a, double x) {
		double logPrefix = a * Math.log(x) - x - logGamma(a);
		if (x < a + 1.0) {
			double term = 1.0 / a;
			double sum = term;
			for (int n = 1; n < MAX_ITERATIONS; n++) {
				term *= x / (a + n);
				sum += term;
				if (Math.abs(term) < Math.abs(sum) * EPSILON) {
					break;
				}
			}
			return Math.min(1.0, sum * Math.exp(logPrefix));
		}
		// Lentz's evaluation of the continued fraction for Q(a, x)
		double b = x + 1.0 - a;
		double c = 1.0 / TINY;
		double d = 1.0 / b;
		double h = d;
		for (int n = 1; n < MAX_ITERATIONS; n++) {
			double an = -n * (n - a);
			b += 2.0;
			d = an * d + b;
			if (Math.abs(d) < TINY) {
				d = TINY;
			}
			c = b + an / c;
			if (Math.abs(c) < TINY) {
				c = TINY;
			}
			d = 1.0 / d;
			double delta = d * c;
			h *= delta;
			if (Math.abs(delta - 1.0) < EPSILON) {
				break;
			}
		}
		return Math.max(0.0, 1.0 - Math.exp(logPrefix) * h);
	}

	/**
	 * Natural logarithm of the gamma function for a > 0 (Lanczos approximation).
	 */
	private static double logGamma(double a) {
		if (a < 0.5) {
			// reflection: gamma(a) gamma(1-a) = pi / sin(pi a)
			return Math.log(Math.PI / Math.sin(Math.PI * a)) - logGamma(1.0 - a);
		}
		double z = a - 1.0;
		double sum = LANCZOS[0];
		for (int i = 1; i < LANCZOS.length; i++) {
			sum += LANCZOS[i] / (z + i);
		}
		double t = z + 7.5;
		return 0.5 * Math.log(2 * Math.PI) + (z + 0.5) * Math.log(t) - t + Math.log(sum);
	}
}
