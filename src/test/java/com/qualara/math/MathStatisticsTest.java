/*
 * Checks the Mersenne Twister generator against known MT19937 output, the chi-square distribution
 * function against closed forms, monotone cubic interpolation, and small helpers of CCBitSet and
 * MathFun.
 */
package com.qualara.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.qualara.math.random.MCRNGUTwister;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.InterpolationAlgorithms;
import com.qualara.math.statistics.MathFun;

public class MathStatisticsTest {

	@Test
	public void twisterFollowsMt19937AndItsSeed() {
		// the first two MT19937 outputs for seed 5489 are 3499211612 and 581869302
		double expected = ((3499211612L >>> 5) * 67108864.0 + (581869302L >>> 6)) / 9007199254740992.0;
		MCRNGUTwister a = new MCRNGUTwister(5489);
		assertEquals(expected, a.nextDouble(), 0.0);
		MCRNGUTwister b = new MCRNGUTwister(42);
		MCRNGUTwister c = new MCRNGUTwister(42);
		// Equal seeds must give equal streams, and every value must lie in [0, 1).
		for (int i = 0; i < 1000; i++) {
			double d = b.nextDouble();
			assertEquals(d, c.nextDouble(), 0.0);
			assertTrue(d >= 0 && d < 1);
		}
		assertFalse(new MCRNGUTwister(43).nextDouble() == new MCRNGUTwister(42).nextDouble());
	}

	@Test
	public void chiSquareDistribution() {
		// 3.8414588… is the 95% point of chi-square with one degree of freedom.
		assertEquals(0.95, DistributionFunctions.cdfChi(3.841458820694124, 1), 1e-12);
		// With 2 degrees of freedom the CDF is 1 − e^(−x/2), so x = 2 gives 1 − e^(−1); with 4 it
		// is 1 − e^(−x/2)(1 + x/2), so x = 20 gives 1 − 11e^(−10).
		assertEquals(1 - Math.exp(-1), DistributionFunctions.cdfChi(2, 2), 1e-12);
		assertEquals(1 - 11 * Math.exp(-10), DistributionFunctions.cdfChi(20, 4), 1e-12);
		assertEquals(0.0, DistributionFunctions.cdfChi(0, 3), 0.0);
	}

	@Test
	public void monotoneInterpolationKeepsBreakpointsAndOrder() {
		// The last breakpoint is infinite; at 50 the test expects the value of the last finite
		// breakpoint, 0.67, and below the first breakpoint it expects 0.
		List<Double> xs = Arrays.asList(0.0, 2.0, 3.0, Double.POSITIVE_INFINITY);
		List<Double> ys = Arrays.asList(0.0, 0.33, 0.67, 1.0);
		assertEquals(0.33, InterpolationAlgorithms.monotoneCubicInterpolation(xs, ys, 2.0), 1e-12);
		assertEquals(0.67, InterpolationAlgorithms.monotoneCubicInterpolation(xs, ys, 50.0), 1e-12);
		assertEquals(0.0, InterpolationAlgorithms.monotoneCubicInterpolation(xs, ys, -1.0), 0.0);
		double previous = 0;
		// Sampled every 0.05 up to 3, the curve must never fall and never pass 0.67.
		for (double x = 0.05; x < 3; x += 0.05) {
			double y = InterpolationAlgorithms.monotoneCubicInterpolation(xs, ys, x);
			assertTrue(y >= previous && y <= 0.67, "at " + x);
			previous = y;
		}
	}

	@Test
	public void bitSetSizeAndToleranceCompare() {
		CCBitSet bits = new CCBitSet();
		// append sets bit 0, and set(4) grows the size to 5.
		bits.append(true);
		bits.set(4, true);
		assertEquals(5, bits.size());
		bits.setRange(0, 2, false);
		assertFalse(bits.get(0));
		// clear resets every bit but keeps the size at 5.
		bits.clear();
		assertEquals(5, bits.size());
		assertFalse(bits.isIn(4));

		// The comparison uses a tolerance: 0.1 + 0.2 counts as equal to 0.3, while 1e-4 and 1e-3
		// still differ.
		assertEquals(0, MathFun.compareDoubles(0.1 + 0.2, 0.3));
		assertEquals(-1, MathFun.compareDoubles(1e-4, 1e-3));
		// Two terms: x from index 0 stepping by 2 gives (1, 2), and y from index 1 stepping by 1
		// gives (4, 5), so the sum is 1·4 + 2·5 = 14.
		assertEquals(14.0, MathFun.dDot(2, new double[] { 1, 9, 2 }, 0, 2, new double[] { 0, 4, 5 }, 1, 1), 0.0);
	}
}
