/*
 * Case counts for one scan of the data, which the setters fill and merge sums across partitions.
 * writeObject and readObject move the five long fields in the same fixed order, so any field that
 * is added must be added to both methods at the same position.
 */
package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Case counts of one scan of the data: all cases, the valid ones, and those dropped for a bad
 * weight.
 */
public class CountStatistics implements ACSerializable {

	private long totalCount = 0;
	private long totalFreq = 0;
	private long validCount = 0;
	private long validFreq = 0;
	private long badWeight = 0;

	/** Adds the counts of another scan, e.g. of another data partition. */
	public void merge(CountStatistics other) {
		// Each field is summed on its own; for example, total counts of 3 and 5 merge to 8. The
		// other object is left unchanged.
		totalCount += other.totalCount;
		totalFreq += other.totalFreq;
		validCount += other.validCount;
		validFreq += other.validFreq;
		badWeight += other.badWeight;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getTotalFreq() {
		return totalFreq;
	}

	public void setTotalFreq(long totalFreq) {
		this.totalFreq = totalFreq;
	}

	public long getValidCount() {
		return validCount;
	}

	public void setValidCount(long validCount) {
		this.validCount = validCount;
	}

	public long getValidFreq() {
		return validFreq;
	}

	public void setValidFreq(long validFreq) {
		this.validFreq = validFreq;
	}

	public long getBadWeight() {
		return badWeight;
	}

	public void setBadWeight(long badWeight) {
		this.badWeight = badWeight;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// This write order must match the read order in readObject exactly.
		dataOutput.writeLong(totalCount);
		dataOutput.writeLong(totalFreq);
		dataOutput.writeLong(validCount);
		dataOutput.writeLong(validFreq);
		dataOutput.writeLong(badWeight);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		totalCount = dataInput.readLong();
		totalFreq = dataInput.readLong();
		validCount = dataInput.readLong();
		validFreq = dataInput.readLong();
		badWeight = dataInput.readLong();
		// Returns this instance with its counts replaced by the values read, not added to them.
		return this;
	}
}
