/*
 * Collects one target's outlier detection point by point and serializes it as four lists, in the
 * order readObject expects them.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The outlier detection of one target over the time range: the observed and predicted value and
 * the outlier probability of each time point, and the time points that are outliers.
 */
public class ODResult implements ACSerializable {

	/**
	 * Holds only the flagged time points, so it can be shorter than the other three lists.
	 */
	private List<Integer> outliers = new ArrayList<Integer>();
	/**
	 * The three value lists grow together, one entry per add, and are positional: entry i belongs
	 * to the i-th call, not to time point i. Adds for t = 5, 6, 7 with only 6 flagged give value
	 * lists of length 3 and outliers [6].
	 */
	private List<Double> observedVals = new ArrayList<Double>();
	private List<Double> predictedVals = new ArrayList<Double>();
	private List<Double> probabilities = new ArrayList<Double>();

	public void add(int timePoint, double observed, double predicted, double probability, boolean outlier) {
		observedVals.add(observed);
		predictedVals.add(predicted);
		probabilities.add(probability);
		if (outlier) {
			outliers.add(timePoint);
		}
	}

	public List<Integer> getOutliers() {
		return outliers;
	}

	public List<Double> getObservedVals() {
		return observedVals;
	}

	public List<Double> getPredictedVals() {
		return predictedVals;
	}

	public List<Double> getProbabilities() {
		return probabilities;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Outliers go first, then observed, predicted and probabilities; readObject must read them
		// in the same order.
		ACSerializationUtils.writeIntList(outliers, out);
		ACSerializationUtils.writeDoubleList(observedVals, out);
		ACSerializationUtils.writeDoubleList(predictedVals, out);
		ACSerializationUtils.writeDoubleList(probabilities, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		outliers = ACSerializationUtils.readIntArrayList(in);
		observedVals = ACSerializationUtils.readDoubleArrayList(in);
		predictedVals = ACSerializationUtils.readDoubleArrayList(in);
		probabilities = ACSerializationUtils.readDoubleArrayList(in);
		return this;
	}
}
