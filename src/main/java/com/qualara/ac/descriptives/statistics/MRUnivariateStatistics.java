package com.qualara.ac.descriptives.statistics;

import java.util.List;

/**
 * A univariate statistic that is updated with the values of the records on the map side, merged
 * with the statistics of other maps on the reduce side, and derives its results at the end.
 */
public interface MRUnivariateStatistics {

	void update(double value, double weight);

	void merge(MRUnivariateStatistics other);

	void merge(List<? extends MRUnivariateStatistics> mapResults);

	/**
	 * @return the results derived from the statistic
	 */
	Object getDerivedStatistics();
}
