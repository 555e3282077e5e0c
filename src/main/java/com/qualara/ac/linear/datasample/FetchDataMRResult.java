/*
 * Carries mapper rows of doubles to the director: merge appends another result's rows and adds its
 * merge count, and writeObject and readObject move the merge count, the row count and each row, in
 * that order.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The records fetched by the mappers, each as its encoded values; merging appends the records.
 */
public class FetchDataMRResult implements ACSerializable, Mergeable<FetchDataMRResult> {

	private List<double[]> rows = new ArrayList<double[]>();
	/**
	 * Each result counts itself once, so merging two fresh results gives 2.
	 */
	private int nMerged = 1;

	public List<double[]> getRows() {
		return rows;
	}

	@Override
	public void merge(FetchDataMRResult other) {
		rows.addAll(other.rows);
		nMerged += other.nMerged;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(nMerged);
		dataOutput.writeInt(rows.size());
		for (double[] row : rows) {
			ACSerializationUtils.writeDoubleArray(row, dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields must be read back in the order writeObject writes them.
		nMerged = dataInput.readInt();
		int n = dataInput.readInt();
		rows = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			rows.add(ACSerializationUtils.readDoubleArray(dataInput));
		}
		return this;
	}
}
