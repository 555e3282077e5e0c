package com.qualara.ac.descriptives.statistics.univariate;

import java.util.ArrayList;

/**
 * The bins of the values of a continuous field, ordered by value and not overlapping. The list is
 * exact while every bin holds one distinct value.
 */
public class ScaBinList extends ArrayList<ScaBin> {
	private static final long serialVersionUID = 7340285436296632135L;

	public boolean isExact() {
		for (ScaBin bin : this) {
			if (!bin.containOneValue()) {
				return false;
			}
		}
		return true;
	}

	public double getTotalWeight() {
		double total = 0;
		for (ScaBin bin : this) {
			total += bin.getWeight();
		}
		return total;
	}

	/**
	 * The value of rank r (1 for the smallest) of the weighted values; inside a bin of several
	 * values, the rank is placed linearly between its bounds.
	 */
	public double valueAtRank(double r) {
		double cum = 0;
		for (ScaBin bin : this) {
			if (r <= cum + bin.getWeight()) {
				if (bin.containOneValue()) {
					return bin.getMean();
				}
				double fraction = Math.max(0, r - cum) / bin.getWeight();
				return bin.getLower() + fraction * (bin.getUpper() - bin.getLower());
			}
			cum += bin.getWeight();
		}
		return isEmpty() ? Double.NaN : get(size() - 1).getUpper();
	}

	/**
	 * The percentile p (0 to 100) as the weighted average at position (W + 1) p / 100 of the W
	 * ordered values, bounded by the smallest and largest value.
	 */
	public double percentile(double p) {
		double total = getTotalWeight();
		if (total <= 0) {
			return Double.NaN;
		}
		double pos = (total + 1) * p / 100.0;
		if (pos <= 1) {
			return get(0).getLower();
		}
		if (pos >= total) {
			return get(size() - 1).getUpper();
		}
		double k = Math.floor(pos);
		double low = valueAtRank(k);
		double high = valueAtRank(k + 1);
		return low + (pos - k) * (high - low);
	}
}
