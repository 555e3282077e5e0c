package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The accuracy of a forest on the cases its trees left out of their samples: the weighted share of
 * correct predictions for a categorical target, 1 - SSE / SST for a continuous one.
 */
public class EvaluationMeasure implements ACSerializable {

	private double acc;
	private double evaluatedWeight;

	public EvaluationMeasure() {
	}

	public EvaluationMeasure(double acc, double evaluatedWeight) {
		this.acc = acc;
		this.evaluatedWeight = evaluatedWeight;
	}

	public double getAcc() {
		return acc;
	}

	/** @return the weight of the cases the accuracy was measured on */
	public double getEvaluatedWeight() {
		return evaluatedWeight;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(acc);
		out.writeDouble(evaluatedWeight);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		acc = in.readDouble();
		evaluatedWeight = in.readDouble();
		return this;
	}
}
