/*
 * Adds two counters to the base detection: every record passed to update, and those whose time is
 * not a number. Both are counted before the base update, summed in merge, and written after the
 * base state. The base update skips a record without a time, so that record appears only in
 * numOfRecordsWithoutTime.
 */
package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The metadata detection of the current data quality: it also counts the records, and those
 * without a time, for the data quality part of the output.
 */
public class MetadataDetection extends MetadataDetectionBase {

	/**
	 * Counts each record given to update, including records that have no time.
	 */
	private long numOfRecords = 0;
	private long numOfRecordsWithoutTime = 0;

	public MetadataDetection() {
	}

	public MetadataDetection(TSDPSettings settings, VarList varList) {
		super(settings, varList);
	}

	@Override
	public void update(Record record) {
		numOfRecords++;
		// The same NaN test the base uses to skip a record, so the two counts agree on which
		// records lack a time.
		if (Double.isNaN(TSDPUtils.toDouble(record.getField(settings.getDateTimeFieldIndex())))) {
			numOfRecordsWithoutTime++;
		}
		super.update(record);
	}

	@Override
	public void merge(MetadataDetectionBase other) {
		// The other detection must also be a MetadataDetection; a MetadataDetectionV30 would fail
		// the cast.
		super.merge(other);
		numOfRecords += ((MetadataDetection) other).numOfRecords;
		numOfRecordsWithoutTime += ((MetadataDetection) other).numOfRecordsWithoutTime;
	}

	public long getNumOfRecords() {
		return numOfRecords;
	}

	public long getNumOfRecordsWithoutTime() {
		return numOfRecordsWithoutTime;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The two counters follow the base state, and readObject must read them in the same order.
		super.writeObject(out);
		out.writeLong(numOfRecords);
		out.writeLong(numOfRecordsWithoutTime);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		super.readObject(in);
		numOfRecords = in.readLong();
		numOfRecordsWithoutTime = in.readLong();
		return this;
	}
}
