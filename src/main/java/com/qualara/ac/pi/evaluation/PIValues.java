/*
 * Pairs each predictor name with an importance value by position, and serializes them as a count
 * followed by name and value pairs.
 */
package com.qualara.ac.pi.evaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The importance of each predictor of a model, as shares that add up to 1 (all 0 when no predictor
 * changes the prediction).
 */
public class PIValues implements ACSerializable {

	private List<String> predictors = new ArrayList<String>();
	private double[] importance = new double[0];

	public PIValues() {
	}

	/**
	 * Keeps the given list and array as they are; writeObject reads importance[i] for every
	 * predictor, so the array must be at least as long as the list.
	 */
	public PIValues(List<String> predictors, double[] importance) {
		this.predictors = predictors;
		this.importance = importance;
	}

	public List<String> getPredictors() {
		return predictors;
	}

	public double[] getImportance() {
		return importance;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(predictors.size());
		for (int i = 0; i < predictors.size(); i++) {
			out.writeUTF(predictors.get(i));
			out.writeDouble(importance[i]);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Builds a new list and array, both sized by the count read, and replaces the current
		// ones.
		int n = in.readInt();
		predictors = new ArrayList<String>(n);
		importance = new double[n];
		for (int i = 0; i < n; i++) {
			predictors.add(in.readUTF());
			importance[i] = in.readDouble();
		}
		return this;
	}
}
