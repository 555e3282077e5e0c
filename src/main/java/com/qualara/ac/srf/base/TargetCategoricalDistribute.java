package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Weighted counts of the target categories in a tree's sample (in the bag) and among the cases
 * held out of it (out of the bag), categories coded 0 to n-1.
 */
public class TargetCategoricalDistribute implements ACSerializable {

	private double[] inBag;
	private double[] outOfBag;
	private boolean correctTheBias;

	public TargetCategoricalDistribute() {
		this(0, false);
	}

	public TargetCategoricalDistribute(int catCount, boolean correctTheBias) {
		inBag = new double[catCount];
		outOfBag = new double[catCount];
		this.correctTheBias = correctTheBias;
	}

	/**
	 * @param target the category code
	 * @param weight the case's weight in the sample
	 * @param regWeight the case's regression weight, multiplied into the weight
	 * @param isOOB whether the case is out of the bag
	 */
	public void update(double target, double weight, double regWeight, boolean isOOB) {
		int cat = (int) target;
		if (cat < 0 || cat >= inBag.length) {
			return;
		}
		if (isOOB) {
			outOfBag[cat] += weight * regWeight;
		} else {
			inBag[cat] += weight * regWeight;
		}
	}

	/** Adds the counts of the same tree from another part of the data. */
	public void merge(TargetCategoricalDistribute other) {
		for (int i = 0; i < inBag.length && i < other.inBag.length; i++) {
			inBag[i] += other.inBag[i];
			outOfBag[i] += other.outOfBag[i];
		}
	}

	public double[] getInBagDistribution() {
		return inBag;
	}

	public double[] getOutOfBagDistribution() {
		return outOfBag;
	}

	public boolean isCorrectTheBias() {
		return correctTheBias;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(inBag, out);
		ACSerializationUtils.writeDoubleArray(outOfBag, out);
		out.writeBoolean(correctTheBias);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		inBag = ACSerializationUtils.readDoubleArray(in);
		outOfBag = ACSerializationUtils.readDoubleArray(in);
		correctTheBias = in.readBoolean();
		return this;
	}
}
