package com.qualara.ac.svm.base;

/**
 * The map-reduce jobs of a linear SVM run, in their order.
 */
public enum MapReduceJob {
	/** sums of the design columns and of the target, for the scaling */
	COMPUTE_INITIAL_VALUE,
	/** the machines fitted on each mapper's cases, averaged by case weight */
	ESTIMATION,
	/** the classification table, or the residual sum of squares of a continuous target */
	POST_ESTIMATION_FIRST,
	/** the total sum of squares of a continuous target around its mean */
	POST_ESTIMATION_SECOND
}
