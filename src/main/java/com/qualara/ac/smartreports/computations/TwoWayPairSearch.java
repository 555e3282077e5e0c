package com.qualara.ac.smartreports.computations;

import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the inputs whose pairs the two-way tests take when there are too many inputs to test
 * every pair: those of the most significant one-way tests.
 */
public class TwoWayPairSearch {

	/**
	 * @param oneWayResults the one-way tests, with their statistics computed
	 * @param k the number of inputs to pick
	 * @return the var list indexes of the inputs of the k smallest p-values (the larger statistic
	 *         first on a tie; tests without a p-value last), most significant first
	 */
	public static List<Integer> search(List<AccumStats4InteractTests> oneWayResults, int k) {
		List<AccumStats4InteractTests> sorted = new ArrayList<AccumStats4InteractTests>(oneWayResults);
		Collections.sort(sorted, TabularReportRank::compareSignificance);
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < sorted.size() && result.size() < k; i++) {
			result.add(sorted.get(i).getFactors()[0]);
		}
		return result;
	}
}
