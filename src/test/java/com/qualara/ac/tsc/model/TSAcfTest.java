package com.qualara.ac.tsc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.tsc.model.arima.AMPowers;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Autocorrelations, least squares AR fits and the symmetric solver, checked by hand.
 */
public class TSAcfTest {

	private static final double EPS = 1e-9;

	@Test
	public void leastSquaresFitOfAnAR1SeriesGivesItsCoefficient() {
		Random random = new Random(7);
		int n = 2000;
		double[] y = new double[n];
		y[0] = 5;
		for (int t = 1; t < n; t++) {
			y[t] = 2.0 + 0.6 * y[t - 1] + random.nextGaussian();
		}
		TSDataSeries series = new TSDataSeries(y);
		AMPowers lags = new AMPowers();
		lags.Reset(1);
		VADouble coef = new VADouble();
		VADouble se = new VADouble();
		TSDataSeries resid = new TSDataSeries();
		double var = TSAcf.LsFit(series, new TSSpan(0, n), lags, true, resid, coef, se);
		assertEquals(2.0, coef.get(0), 0.15);
		assertEquals(0.6, coef.get(1), 0.03);
		assertEquals(1.0, var, 0.1);
		assertEquals(Math.sqrt(var * (1 - 0.36) / n) / Math.sqrt(var), se.get(1) / Math.sqrt(var), 0.01);
		// the residual of the first fitted point, by hand
		assertEquals(y[1] - coef.get(0) - coef.get(1) * y[0], resid.get(0), EPS);
	}

	@Test
	public void exactLinearRecursionHasNoResidualVariance() {
		// y[t] = 1 + 0.5 y[t-1] exactly: the fit recovers both and the variance is 0
		double[] y = new double[10];
		y[0] = 10;
		for (int t = 1; t < y.length; t++) {
			y[t] = 1 + 0.5 * y[t - 1];
		}
		AMPowers lags = new AMPowers();
		lags.Reset(1);
		VADouble coef = new VADouble();
		VADouble se = new VADouble();
		double var = TSAcf.LsFit(new TSDataSeries(y), new TSSpan(0, y.length), lags, true, new TSDataSeries(), coef, se);
		assertEquals(0.0, var, 1e-7);
		assertEquals(1.0, coef.get(0), 1e-6);
		assertEquals(0.5, coef.get(1), 1e-6);
	}

	@Test
	public void autocorrelationsByHandAndWithMissingValues() {
		// 1..6: mean 3.5, ssq 17.5; lag 1 products sum to 8.75, so r1 = 0.5
		TSDataSeries series = new TSDataSeries(new double[] {1, 2, 3, 4, 5, 6});
		VADouble acf = new VADouble();
		VADouble se = new VADouble();
		assertEquals(3, TSAcf.AcfMiss(series, new TSSpan(0, 6), 3, acf, se));
		assertEquals(1.0, acf.get(0), EPS);
		assertEquals(0.5, acf.get(1), EPS);
		assertEquals(Math.sqrt(1.0 / 6), se.get(1), EPS);
		// (-2.5*-0.5 + -1.5*0.5 + -0.5*1.5 + 0.5*2.5) / 17.5 = 1/17.5
		assertEquals(1.0 / 17.5, acf.get(2), EPS);

		// leading and trailing missing values are dropped from the span
		double m = Double.NaN;
		TSDataSeries padded = new TSDataSeries(new double[] {m, 1, 2, 3, 4, 5, 6, m});
		assertEquals(3, TSAcf.AcfMiss(padded, new TSSpan(0, 8), 3, acf, se));
		assertEquals(0.5, acf.get(1), EPS);

		// an inner missing value: mean of 1,2,4,5,6 is 3.6, ssq/5 = 3.44
		TSDataSeries gap = new TSDataSeries(new double[] {1, 2, m, 4, 5, 6});
		TSAcf.AcfMiss(gap, new TSSpan(0, 6), 2, acf, se);
		double lag1 = ((1 - 3.6) * (2 - 3.6) + (4 - 3.6) * (5 - 3.6) + (5 - 3.6) * (6 - 3.6)) / 3;
		assertEquals(lag1 / (17.2 / 5), acf.get(1), EPS);

		// a constant series has no autocorrelations
		assertEquals(0, TSAcf.AcfMiss(new TSDataSeries(new double[] {3, 3, 3, 3}), new TSSpan(0, 4), 2, acf, se));
	}

	@Test
	public void ljungBoxOfWhiteNoiseIsNotSignificant() {
		Random random = new Random(3);
		double[] y = new double[500];
		for (int t = 0; t < y.length; t++) {
			y[t] = random.nextGaussian();
		}
		int[] df = new int[1];
		double[] stat = new double[1];
		double[] p = new double[1];
		assertEquals(10, TSAcf.LjungBox(new TSDataSeries(y), new TSSpan(0, y.length), 0, 10, df, stat, p));
		assertEquals(10, df[0]);
		assertTrue(p[0] > 0.01 && p[0] < 1.0, "p " + p[0]);
	}

	@Test
	public void ljungBoxOfALongSeriesIsNotOverflowed() {
		// n = 50000: n (n + 2) is past the int range, Q = n (n + 2) sum r_j^2 / (n - j)
		Random random = new Random(5);
		double[] y = new double[50000];
		for (int t = 0; t < y.length; t++) {
			y[t] = random.nextGaussian();
		}
		TSDataSeries series = new TSDataSeries(y);
		TSSpan span = new TSSpan(0, y.length);
		int[] df = new int[1];
		double[] stat = new double[1];
		double[] p = new double[1];
		assertEquals(5, TSAcf.LjungBox(series, span, 0, 5, df, stat, p));
		VADouble acf = new VADouble();
		TSAcf.AcfMiss(series, span, 6, acf, new VADouble());
		double q = 0.0;
		for (int j = 1; j <= 5; j++) {
			q += acf.get(j) * acf.get(j) / (y.length - j);
		}
		q *= 50000.0 * 50002.0;
		assertEquals(q, stat[0], 1e-9 * q);
	}

	@Test
	public void taperKeepsAPositiveDefiniteSequence() {
		// 1, 0.5 mirrored gives 1, 0.5, 0.5 whose spectrum 2, 0.5, 0.5 is positive: unchanged
		double[] arr = {1.0, 0.5};
		assertEquals(1, TSAcf.Taper(arr));
		assertEquals(1.0, arr[0], EPS);
		assertEquals(0.5, arr[1], EPS);
		// 1, -0.9, 0.9 mirrored: spectrum S(k) = 1 - 1.8 cos(2 pi k/5) + 1.8 cos(4 pi k/5) is negative
		// at k = 1, 4; those are cut and the sequence is transformed back
		double[] neg = {1.0, -0.9, 0.9};
		assertEquals(1, TSAcf.Taper(neg));
		for (int j = 0; j < 3; j++) {
			double a = 0;
			for (int k = 0; k < 5; k++) {
				double s = 1 - 1.8 * Math.cos(2 * Math.PI * k / 5) + 1.8 * Math.cos(4 * Math.PI * k / 5);
				a += Math.max(s, 0) * Math.cos(2 * Math.PI * j * k / 5) / 5;
			}
			assertEquals(a, neg[j], 1e-9);
		}
	}

	@Test
	public void choleskySolveOfASymmetricSystem() {
		// [4 2; 2 3] x = [2, 5] gives x = (-0.5, 2)
		DSymMat a = new DSymMat(2);
		a.set(0, 0, 4);
		a.set(1, 0, 2);
		a.set(1, 1, 3);
		double[] b = {2, 5};
		assertEquals(0, a.Solve(b));
		assertEquals(-0.5, b[0], EPS);
		assertEquals(2.0, b[1], EPS);
		// not positive definite
		a.set(1, 1, 1);
		assertTrue(a.Solve(new double[] {1, 1}) != 0);
	}
}
