/*
 * Carries ADMM state in a custom binary form. writeObject writes the global parameters, then the
 * record count, then the number of block entries. For each entry it writes the offset, the x
 * array, the bit set (its length followed by one boolean per bit) and the u array. readObject
 * reads the same fields in the same order into new objects and returns this, so any change to one
 * method must be made to the other as well.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of an ADMM estimation that goes to the mappers and back: one entry a data block
 * (offset, parameters x, redundancy information, scaled Lagrange multipliers u) and the global
 * parameters z, with the number of records whose objective the blocks' answers cover.
 */
public class ADMMDataStream implements ACSerializable {

	private List<Tuple4<Integer, double[], CCBitSet, double[]>> list = new ArrayList<Tuple4<Integer, double[], CCBitSet, double[]>>();
	private double[] globalParams = new double[0];
	/**
	 * This is a double, and merged map results add these counts together.
	 */
	private double numRecords = 0;

	public ADMMDataStream() {
	}

	/**
	 * The list and the array are kept as given, not copied; numRecords stays 0 until it is set.
	 */
	public ADMMDataStream(List<Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] globalParams) {
		this.list = list;
		this.globalParams = globalParams;
	}

	public List<Tuple4<Integer, double[], CCBitSet, double[]>> getList() {
		return list;
	}

	public double[] getGlobalParams() {
		return globalParams;
	}

	public void setGlobalParams(double[] globalParams) {
		this.globalParams = globalParams;
	}

	public double getNumRecords() {
		return numRecords;
	}

	public void setNumRecords(double numRecords) {
		this.numRecords = numRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(globalParams, out);
		out.writeDouble(numRecords);
		out.writeInt(list.size());
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : list) {
			out.writeInt(t.first);
			ACSerializationUtils.writeDoubleArray(t.second, out);
			// The bit count is written first so that readObject knows how many booleans follow.
			// Each bit takes one byte in this form.
			out.writeInt(t.third.size());
			for (int i = 0; i < t.third.size(); i++) {
				out.writeBoolean(t.third.get(i));
			}
			ACSerializationUtils.writeDoubleArray(t.fourth, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		globalParams = ACSerializationUtils.readDoubleArray(in);
		numRecords = in.readDouble();
		int n = in.readInt();
		list = new ArrayList<Tuple4<Integer, double[], CCBitSet, double[]>>(n);
		for (int k = 0; k < n; k++) {
			int offset = in.readInt();
			double[] x = ACSerializationUtils.readDoubleArray(in);
			CCBitSet red = new CCBitSet();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				// Bits are appended in order, so bit i read back is bit i as written.
				red.append(in.readBoolean());
			}
			double[] u = ACSerializationUtils.readDoubleArray(in);
			list.add(new Tuple4<Integer, double[], CCBitSet, double[]>(offset, x, red, u));
		}
		// Returns this same object, whose fields have just been replaced.
		return this;
	}
}
