package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the autoregressive refit, by generalized least squares with the inverse W of the
 * spatial covariance: for each time at which every location has its residual and all its lags,
 * adds sum_ij W_ij z_l,i z_l,j' into A and sum_ij W_ij z_l,i z_j into b. The sums are
 * [A (p by p), b (p), number of times].
 */
public class RefitArModelReduceResult extends AutoRegresiveReduceResult {

	public RefitArModelReduceResult() {
		super(false);
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		int p = shared.getArLag();
		int nLocations = shared.getLocations().size();
		double[] w = shared.getCovInverse();
		if (sums.length == 0) {
			sums = new double[p * p + p + 1];
		}
		if (group.size() < nLocations) {
			return;
		}
		TreeMap<Integer, double[]> first = group.values().iterator().next();
		for (Integer t : first.keySet()) {
			double[][] lags = new double[nLocations][];
			double[] z = new double[nLocations];
			boolean complete = true;
			for (int i = 0; i < nLocations && complete; i++) {
				TreeMap<Integer, double[]> series = group.get(i);
				double[] values = series == null ? null : series.get(t);
				lags[i] = series == null ? null : lags(series, t, p, 0);
				complete = values != null && lags[i] != null;
				if (complete) {
					z[i] = values[0];
				}
			}
			if (!complete) {
				continue;
			}
			for (int i = 0; i < nLocations; i++) {
				for (int j = 0; j < nLocations; j++) {
					double wij = w.length == 0 ? (i == j ? 1.0 : 0.0) : w[i * nLocations + j];
					if (wij != 0) {
						addLagged(sums, p, lags[i], lags[j], wij, z[j]);
					}
				}
			}
			sums[p * p + p] += 1;
		}
	}
}
