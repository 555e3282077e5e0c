package com.qualara.ac.acpmml.model.tree;

/**
 * PMML noTrueChildStrategy of a tree model.
 */
public enum NoTrueChildStrategy {
	returnNullPrediction,
	returnLastPrediction;

	/** @return the strategy named by value, or returnNullPrediction */
	public static NoTrueChildStrategy fromString(String value) {
		return "returnLastPrediction".equals(value) ? returnLastPrediction : returnNullPrediction;
	}
}
