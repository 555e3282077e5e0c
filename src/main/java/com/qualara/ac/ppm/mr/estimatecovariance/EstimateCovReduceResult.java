package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.ppm.mr.results.PPMReduceResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the covariance estimation: the innovation e = z - sum phi_k z(t-k) of each
 * location and time whose lags are all there; for each time, e_i e_j of each pair of locations
 * that both have one. The sums are [S (L by L), N (L by L)], the sums of the products and their
 * counts.
 */
public class EstimateCovReduceResult extends PPMReduceResult {

	public EstimateCovReduceResult() {
		super(false);
	}

	@Override
	protected void processGroup(Map<Integer, TreeMap<Integer, double[]>> group) {
		int nLocations = shared.getLocations().size();
		if (sums.length == 0) {
			sums = new double[2 * nLocations * nLocations];
		}
		// the innovations by time, then by location
		TreeMap<Integer, Map<Integer, Double>> byTime = new TreeMap<Integer, Map<Integer, Double>>();
		for (Map.Entry<Integer, TreeMap<Integer, double[]>> s : group.entrySet()) {
			for (Integer t : s.getValue().keySet()) {
				double e = filter(s.getValue(), t, shared.getPhi(), 0);
				if (!Double.isNaN(e)) {
					Map<Integer, Double> atTime = byTime.get(t);
					if (atTime == null) {
						byTime.put(t, atTime = new TreeMap<Integer, Double>());
					}
					atTime.put(s.getKey(), e);
				}
			}
		}
		int n2 = nLocations * nLocations;
		for (Map<Integer, Double> atTime : byTime.values()) {
			for (Map.Entry<Integer, Double> a : atTime.entrySet()) {
				for (Map.Entry<Integer, Double> b : atTime.entrySet()) {
					int cell = a.getKey() * nLocations + b.getKey();
					sums[cell] += a.getValue() * b.getValue();
					sums[n2 + cell] += 1;
				}
			}
		}
	}
}
