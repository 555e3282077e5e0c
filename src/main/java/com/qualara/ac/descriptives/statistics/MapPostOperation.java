package com.qualara.ac.descriptives.statistics;

/**
 * A statistic with work to do after the last record of a map.
 */
public interface MapPostOperation {

	void doMapPostOp();
}
