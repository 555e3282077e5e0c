package com.qualara.ac.ppm.mr.innerscore;

import com.qualara.ac.ppm.mr.results.PPMReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the post estimation: the one-step prediction of the final model at each location
 * and time, the regression prediction plus sum phi_k z(t-k) of the residuals z = y - prediction
 * when all lags are there, else the regression prediction alone. The sums are
 * [sum (y - prediction)^2, sum y, sum y^2, n].
 */
public class InnerScoreReduceResult extends PPMReduceResult {

	public InnerScoreReduceResult() {
		super(true);
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		double[] phi = shared.getPhi();
		if (sums.length == 0) {
			sums = new double[4];
		}
		for (TreeMap<Integer, double[]> series : group.values()) {
			// the residuals of the regression, y - prediction
			TreeMap<Integer, double[]> residuals = new TreeMap<Integer, double[]>();
			for (Map.Entry<Integer, double[]> e : series.entrySet()) {
				residuals.put(e.getKey(), new double[] { e.getValue()[1] - e.getValue()[0] });
			}
			for (Map.Entry<Integer, double[]> e : series.entrySet()) {
				double y = e.getValue()[1];
				double prediction = e.getValue()[0];
				double[] lags = lags(residuals, e.getKey(), phi.length, 0);
				if (lags != null) {
					for (int k = 0; k < phi.length; k++) {
						prediction += phi[k] * lags[k];
					}
				}
				sums[0] += (y - prediction) * (y - prediction);
				sums[1] += y;
				sums[2] += y * y;
				sums[3] += 1;
			}
		}
	}
}
