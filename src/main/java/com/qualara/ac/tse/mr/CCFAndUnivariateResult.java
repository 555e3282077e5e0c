package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a mapper of the univariate statistics tells the director: how many series it analysed and
 * skipped, and which of the named series (for the statistics or the cross correlations) it found.
 */
public class CCFAndUnivariateResult implements ACSerializable {

	private int numOfAnalysed = 0;
	private int numOfSkipped = 0;
	private List<String> foundIDs = new ArrayList<String>();

	public void addAnalysed() {
		numOfAnalysed++;
	}

	public void addSkipped() {
		numOfSkipped++;
	}

	/** Notes a named series as found; ids are given as their text form. */
	public void addFound(String id) {
		if (!foundIDs.contains(id)) {
			foundIDs.add(id);
		}
	}

	public void merge(CCFAndUnivariateResult other) {
		numOfAnalysed += other.numOfAnalysed;
		numOfSkipped += other.numOfSkipped;
		for (String id : other.foundIDs) {
			addFound(id);
		}
	}

	public int getNumOfAnalysed() {
		return numOfAnalysed;
	}

	public int getNumOfSkipped() {
		return numOfSkipped;
	}

	public List<String> getFoundIDs() {
		return foundIDs;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(numOfAnalysed);
		out.writeInt(numOfSkipped);
		out.writeInt(foundIDs.size());
		for (String id : foundIDs) {
			ACSerializationUtils.writeString(id, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		numOfAnalysed = in.readInt();
		numOfSkipped = in.readInt();
		foundIDs = new ArrayList<String>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			foundIDs.add(ACSerializationUtils.readString(in));
		}
		return this;
	}
}
