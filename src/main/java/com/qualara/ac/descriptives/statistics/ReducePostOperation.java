package com.qualara.ac.descriptives.statistics;

/**
 * A statistic with work to do after the last merge of a reduce.
 */
public interface ReducePostOperation {

	void doReducePostOp();
}
