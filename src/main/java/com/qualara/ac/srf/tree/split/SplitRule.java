package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The split of a node on one field of the encoded record: a continuous field's bins up to and
 * including splitBin go left, and of a categorical field the listed categories go left.
 */
public class SplitRule implements ACSerializable {

	private int varIndex = -1;
	private boolean continuous;
	private int splitBin = -1;
	private List<Integer> leftCategories = new ArrayList<Integer>();
	private long leftCaseCount;
	private long rightCaseCount;
	private double improvement;

	public SplitRule() {
	}

	public SplitRule(int varIndex, boolean continuous, int splitBin, List<Integer> leftCategories,
			long leftCaseCount, long rightCaseCount, double improvement) {
		this.varIndex = varIndex;
		this.continuous = continuous;
		this.splitBin = splitBin;
		this.leftCategories = leftCategories == null ? new ArrayList<Integer>() : leftCategories;
		this.leftCaseCount = leftCaseCount;
		this.rightCaseCount = rightCaseCount;
		this.improvement = improvement;
	}

	/** @return whether the encoded record goes to the left child */
	public boolean goLeft(double[] record) {
		double v = record[varIndex];
		if (continuous) {
			return v <= splitBin;
		}
		return leftCategories.contains((int) v);
	}

	public int getVarIndex() {
		return varIndex;
	}

	public boolean isContinuous() {
		return continuous;
	}

	public int getSplitBin() {
		return splitBin;
	}

	public List<Integer> getLeftCategories() {
		return leftCategories;
	}

	public long getLeftCaseCount() {
		return leftCaseCount;
	}

	public long getRightCaseCount() {
		return rightCaseCount;
	}

	/** @return the decrease of impurity the split gives, weighted by the node's cases */
	public double getImprovement() {
		return improvement;
	}

	@Override
	public String toString() {
		return "var:" + varIndex + (continuous ? ",bin<=" + splitBin : ",left:" + leftCategories) + ",left count:"
				+ leftCaseCount + ",right count:" + rightCaseCount + ",improvement:" + improvement;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(varIndex);
		out.writeBoolean(continuous);
		out.writeInt(splitBin);
		ACSerializationUtils.writeIntList(leftCategories, out);
		out.writeLong(leftCaseCount);
		out.writeLong(rightCaseCount);
		out.writeDouble(improvement);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		varIndex = in.readInt();
		continuous = in.readBoolean();
		splitBin = in.readInt();
		leftCategories = ACSerializationUtils.readIntArrayList(in);
		leftCaseCount = in.readLong();
		rightCaseCount = in.readLong();
		improvement = in.readDouble();
		return this;
	}
}
