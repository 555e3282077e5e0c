/*
 * Keeps a weighted count for each category index of the target. The counts start at the
 * dependent's category count and grow when a larger index turns up. merge sums the partial counts
 * of separate passes, and writeObject and readObject carry them between passes.
 */
package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The weighted count of each category of a categorical target, by category index.
 */
public class TargetDistCount implements ACSerializable {

	private double[] counts = new double[0];

	public TargetDistCount() {
	}

	public TargetDistCount(GLESettings settings, VarList varList) {
		counts = new double[varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories()];
	}

	/** Counts category y with weight frq; a category past the known ones widens the counts. */
	public void update(double y, double frq) {
		// The cast truncates toward zero, so y = 2.7 is counted as category 2.
		int c = (int) y;
		// A negative index, as from y = -1.0, skips this branch and fails on the array access.
		if (c >= counts.length) {
			counts = Arrays.copyOf(counts, c + 1);
		}
		counts[c] += frq;
	}

	public void merge(TargetDistCount other) {
		// The counts are widened before adding, so a longer other fits. If other is shorter, the
		// tail of these counts is left as it was.
		if (other.counts.length > counts.length) {
			counts = Arrays.copyOf(counts, other.counts.length);
		}
		for (int i = 0; i < other.counts.length; i++) {
			counts[i] += other.counts[i];
		}
	}

	/**
	 * This is the live array, so merge or update after this call may replace it.
	 */
	public double[] getCounts() {
		return counts;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(counts, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		counts = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
