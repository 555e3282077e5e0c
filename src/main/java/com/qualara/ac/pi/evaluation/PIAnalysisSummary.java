package com.qualara.ac.pi.evaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The counts of a predictor importance analysis: the record pairs evaluated and the records left
 * out for a missing predictor value.
 */
public class PIAnalysisSummary implements ACSerializable {

	private double numOfRecordPairs = 0;
	private double numOfFilteredRecords = 0;

	public double getNumOfRecordPairs() {
		return numOfRecordPairs;
	}

	public double getNumOfFilteredRecords() {
		return numOfFilteredRecords;
	}

	/** Adds the counts of another summary to these. */
	public void add(double recordPairs, double filteredRecords) {
		numOfRecordPairs += recordPairs;
		numOfFilteredRecords += filteredRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(numOfRecordPairs);
		out.writeDouble(numOfFilteredRecords);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		numOfRecordPairs = in.readDouble();
		numOfFilteredRecords = in.readDouble();
		return this;
	}
}
