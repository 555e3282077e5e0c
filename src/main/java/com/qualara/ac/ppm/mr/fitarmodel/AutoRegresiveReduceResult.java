package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.ppm.mr.results.PPMReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the autoregressive fit: for each time of a location's series whose p previous
 * time points are all there, adds the lagged residuals z_l and the residual z to the sums of
 * z_l z_l' and z_l z, over all locations. The sums are [A (p by p), b (p), n].
 */
public class AutoRegresiveReduceResult extends PPMReduceResult {

	public AutoRegresiveReduceResult() {
		super(true);
	}

	protected AutoRegresiveReduceResult(boolean byLocation) {
		super(byLocation);
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		int p = shared.getArLag();
		if (sums.length == 0) {
			sums = new double[p * p + p + 1];
		}
		for (TreeMap<Integer, double[]> series : group.values()) {
			for (Map.Entry<Integer, double[]> e : series.entrySet()) {
				double[] lags = lags(series, e.getKey(), p, 0);
				if (lags != null) {
					addLagged(sums, p, lags, lags, 1.0, e.getValue()[0]);
					sums[p * p + p] += 1;
				}
			}
		}
	}

	/**
	 * Adds w a c' into A and w a z into b.
	 */
	protected static void addLagged(double[] sums, int p, double[] a, double[] c, double w, double z) {
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < p; j++) {
				sums[i * p + j] += w * a[i] * c[j];
			}
			sums[p * p + i] += w * a[i] * z;
		}
	}
}
