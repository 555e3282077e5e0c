/*
 * Pairs a tree count with its evaluation measure and writes them in a fixed binary order, count
 * first, which readObject reads back into a freshly created measure.
 */
package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The evaluation of a forest of a given number of trees.
 */
public class MEResult implements ACSerializable {

	private int treeCount;
	/**
	 * Starts as an empty measure, so a result built by the no-arg constructor can be written
	 * before readObject fills it.
	 */
	private EvaluationMeasure measure = new EvaluationMeasure();

	public MEResult() {
	}

	public MEResult(int treeCount, EvaluationMeasure measure) {
		this.treeCount = treeCount;
		this.measure = measure;
	}

	public int getTreeCount() {
		return treeCount;
	}

	public EvaluationMeasure getEvaluationMeasure() {
		return measure;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(treeCount);
		measure.writeObject(out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		treeCount = in.readInt();
		measure = new EvaluationMeasure();
		measure.readObject(in);
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MEResult)) {
			return false;
		}
		MEResult o = (MEResult) obj;
		// Equality and the hash use only the tree count and the accuracy; two results that differ
		// only in evaluated weight are equal.
		return treeCount == o.treeCount && measure.getAcc() == o.measure.getAcc();
	}

	@Override
	public int hashCode() {
		return 31 * treeCount + Double.valueOf(measure.getAcc()).hashCode();
	}
}
