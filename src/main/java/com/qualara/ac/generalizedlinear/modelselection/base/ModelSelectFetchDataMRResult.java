/*
 * Collects the encoded rows that GLEFilterRecordIterator yields from a record channel. Results of
 * several tasks are combined by appending their rows and summing their merge counts. Settings and
 * variable list are set only by the two-argument constructor and are never serialized, so a result
 * rebuilt by readObject holds rows and count but no settings or variable list.
 */
package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The valid records of the data, each as its encoded values, fetched for the model selection;
 * merging appends the records.
 */
public class ModelSelectFetchDataMRResult implements ModelSelectMRResult {

	private VarList varList;
	private GLESettings settings;
	private List<double[]> rows = new ArrayList<double[]>();
	/**
	 * Counts this result itself, so merging a fresh result into another fresh one gives 2.
	 */
	private int nMerged = 1;

	public ModelSelectFetchDataMRResult() {
	}

	public ModelSelectFetchDataMRResult(GLESettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
	}

	@Override
	public void processRecordChannel(RecordChannel recordChannel) {
		// Only records the iterator keeps become rows, so the row count may be lower than the
		// channel's record count.
		GLEFilterRecordIterator it = new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings);
		while (it.hasNext()) {
			rows.add(it.next());
		}
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void merge(ModelSelectMRResult result) {
		// The cast throws for any other ModelSelectMRResult class. The other's row arrays are
		// appended by reference after this result's own rows.
		ModelSelectFetchDataMRResult o = (ModelSelectFetchDataMRResult) result;
		rows.addAll(o.rows);
		nMerged += o.nMerged;
	}

	public List<double[]> getRows() {
		return rows;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The layout is the merge count, then the row count, then each row; readObject must read
		// them in that order.
		out.writeInt(nMerged);
		out.writeInt(rows.size());
		for (double[] row : rows) {
			ACSerializationUtils.writeDoubleArray(row, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		nMerged = in.readInt();
		int n = in.readInt();
		// The list is sized to the stored row count, and it replaces any rows held before.
		rows = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			rows.add(ACSerializationUtils.readDoubleArray(in));
		}
		return this;
	}
}
