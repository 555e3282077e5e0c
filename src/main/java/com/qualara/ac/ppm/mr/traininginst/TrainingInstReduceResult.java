package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the training job: the innovations of the final model, y* - d'beta on the
 * autoregressive filtered data at each location and time whose lags are all there. The sums are
 * [sum of squared innovations, n].
 */
public class TrainingInstReduceResult extends RefitRegressionModelReduceResult {

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		double[] beta = shared.getBeta();
		int m = beta.length;
		if (sums.length == 0) {
			sums = new double[2];
		}
		for (TreeMap<Integer, double[]> series : group.values()) {
			for (Integer t : series.keySet()) {
				double[] row = filteredRow(series, t, shared.getPhi(), m);
				if (row != null) {
					double e = row[m];
					for (int i = 0; i < m; i++) {
						e -= beta[i] * row[i];
					}
					sums[0] += e * e;
					sums[1] += 1;
				}
			}
		}
	}
}
