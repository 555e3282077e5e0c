/*
 * Stores both lists as passed, without copying them and without checking that they are the same
 * length or that the indexes ascend.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * A PMML REAL-SparseArray: 1-based indexes, ascending, and their values.
 */
public class RealSparseArray {
	private final List<Integer> indices;
	private final List<Double> realEntries;

	public RealSparseArray(List<Integer> indices, List<Double> realEntries) {
		this.indices = indices;
		this.realEntries = realEntries;
	}

	public List<Integer> getIndices() { return indices; }
	public List<Double> getRealEntries() { return realEntries; }
}
