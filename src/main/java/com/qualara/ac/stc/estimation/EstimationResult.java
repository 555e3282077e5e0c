/*
 * Serializes a record list as a count followed by each record in order, and rebuilds it from that
 * count, so the writer and reader must agree record by record.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The estimated models of the thetas of one estimation mapper.
 */
public class EstimationResult implements ACSerializable {

	private List<EstimationResultRecord> records = new ArrayList<EstimationResultRecord>();

	/**
	 * Records are kept in the order they are added, and are written in that order.
	 */
	public void AddRecord(EstimationResultRecord record) {
		records.add(record);
	}

	public List<EstimationResultRecord> getRecords() {
		return records;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(records.size());
		for (EstimationResultRecord r : records) {
			r.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// The list read replaces the current one; a count of zero gives an empty list.
		int n = in.readInt();
		records = new ArrayList<EstimationResultRecord>(n);
		for (int i = 0; i < n; i++) {
			EstimationResultRecord r = new EstimationResultRecord();
			r.readObject(in);
			records.add(r);
		}
		return this;
	}
}
