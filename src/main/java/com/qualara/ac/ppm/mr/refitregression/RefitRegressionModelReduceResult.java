package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.ppm.mr.results.PPMReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the regression refit on the autoregressive filtered data: at each location and
 * time whose p lags are all there, the target y* = y - sum phi_k y(t-k) and the design row
 * d = (1 - sum phi_k, x* ...) with each input filtered the same way. The sums are
 * [A = sum d d' (m by m), b = sum d y* (m), sum y*^2, n], with m the number of inputs plus 1.
 */
public class RefitRegressionModelReduceResult extends PPMReduceResult {

	public RefitRegressionModelReduceResult() {
		super(false);
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		double[] phi = shared.getPhi();
		int m = shared.getBeta().length;
		if (sums.length == 0) {
			sums = new double[m * m + m + 2];
		}
		for (TreeMap<Integer, double[]> series : group.values()) {
			for (Integer t : series.keySet()) {
				double[] row = filteredRow(series, t, phi, m);
				if (row != null) {
					add(row, m);
				}
			}
		}
	}

	/**
	 * @return the filtered design row followed by the filtered target, or null when a lag is not
	 *         there
	 */
	protected static double[] filteredRow(TreeMap<Integer, double[]> series, int t, double[] phi, int m) {
		double[] row = new double[m + 1];
		double intercept = 1.0;
		for (double f : phi) {
			intercept -= f;
		}
		row[0] = intercept;
		for (int v = 0; v < m; v++) {
			row[v + 1] = filter(series, t, phi, v);
			if (Double.isNaN(row[v + 1])) {
				return null;
			}
		}
		return row;
	}

	private void add(double[] row, int m) {
		double y = row[m];
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < m; j++) {
				sums[i * m + j] += row[i] * row[j];
			}
			sums[m * m + i] += row[i] * y;
		}
		sums[m * m + m] += y * y;
		sums[m * m + m + 1] += 1;
	}
}
