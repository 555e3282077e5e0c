package com.qualara.ac.descriptives.mapred;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of one descriptives job: a map builds it from its records, the finalizer merges the
 * results of all maps. It counts the records, their weights and the records of a bad weight (missing
 * or below 1).
 */
public abstract class DEJobResult implements ACSerializable {
	private static final long serialVersionUID = 1837402754017741170L;

	protected double recordCount = 0;
	protected double weightedCount = 0;
	protected double badWeightCount = 0;
	protected boolean hasWeight = false;

	/**
	 * Prepares the statistics of the job for the fields of the settings.
	 */
	public abstract void init(DESettings settings, VarList varList);

	/**
	 * Adds a record of the given weight, 1 without a weight field.
	 */
	public void update(Record record, double weight) {
		recordCount++;
		if (weight >= 1.0) {
			weightedCount += weight;
		} else {
			badWeightCount++;
		}
		updateStats(record, weight);
	}

	protected abstract void updateStats(Record record, double weight);

	/**
	 * Merges the result of another map into this one.
	 */
	public void merge(DEJobResult other) {
		recordCount += other.recordCount;
		weightedCount += other.weightedCount;
		badWeightCount += other.badWeightCount;
		hasWeight |= other.hasWeight;
		mergeStats(other);
	}

	protected abstract void mergeStats(DEJobResult other);

	/**
	 * Work after the last merge.
	 */
	public void finish() {
	}

	/**
	 * @return the counts; no record is dropped, and the bad weight count is given with a weight
	 *         field
	 */
	public RecordCounts getRecordCounts() {
		RecordCounts.Builder builder = new RecordCounts.Builder().setUnweightedCounts(recordCount)
				.setWeightedCount(weightedCount).setDroppedCount(0.0);
		if (hasWeight) {
			builder.setBadWeightCount(badWeightCount);
		}
		return builder.build();
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(recordCount);
		dataOutput.writeDouble(weightedCount);
		dataOutput.writeDouble(badWeightCount);
		dataOutput.writeBoolean(hasWeight);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		recordCount = dataInput.readDouble();
		weightedCount = dataInput.readDouble();
		badWeightCount = dataInput.readDouble();
		hasWeight = dataInput.readBoolean();
		return this;
	}
}
