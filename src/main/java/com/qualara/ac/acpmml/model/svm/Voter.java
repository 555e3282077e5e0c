package com.qualara.ac.acpmml.model.svm;

import com.qualara.math.MissingValue;

import java.util.Collections;
import java.util.List;

/**
 * Picks the encoded target category from the decision values of the machines.
 */
public abstract class Voter {

	/** Probability per encoded category, or null when the voter gives none. */
	protected double[] probablities = null;

	public abstract double predict(List<VectorMachine> machines, List<Double> values);

	public double predict(List<VectorMachine> machines, Double value) {
		return predict(machines, Collections.singletonList(value));
	}

	/** @return the highest probability, or missing without probabilities */
	public double getConfidence() {
		if (probablities == null || probablities.length == 0) {
			return MissingValue.getMissing();
		}
		double max = probablities[0];
		for (double p : probablities) {
			max = Math.max(max, p);
		}
		return max;
	}

	public double[] getProbabilities() {
		return probablities;
	}
}
