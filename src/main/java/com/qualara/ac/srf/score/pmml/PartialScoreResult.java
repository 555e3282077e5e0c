package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The predictions of some of the trees for one record: the votes for each category of a categorical
 * target, or the sum of the predicted values, with the number of trees that predicted, and the
 * input record.
 */
public class PartialScoreResult implements ACSerializable {

	private long recordID = -1;
	private boolean classification;
	private Map<DataVal, Double> votes = new LinkedHashMap<DataVal, Double>();
	private double sum;
	private int count;
	private DataVal[] inputValues;

	public PartialScoreResult() {
	}

	public PartialScoreResult(long recordID, boolean classification, DataVal[] inputValues) {
		this.recordID = recordID;
		this.classification = classification;
		this.inputValues = inputValues;
	}

	/** Adds one tree's prediction; a null prediction is not counted. */
	public void addPrediction(DataVal prediction) {
		if (prediction == null || prediction.isNull()) {
			return;
		}
		count++;
		if (classification) {
			Double v = votes.get(prediction);
			votes.put(prediction, v == null ? 1.0 : v + 1);
		} else {
			sum += ((Number) prediction.getUnderlyingValue()).doubleValue();
		}
	}

	/** Adds the predictions of other trees for the same record. */
	public void merge(PartialScoreResult other) {
		count += other.count;
		sum += other.sum;
		for (Map.Entry<DataVal, Double> e : other.votes.entrySet()) {
			Double v = votes.get(e.getKey());
			votes.put(e.getKey(), v == null ? e.getValue() : v + e.getValue());
		}
		if (inputValues == null) {
			inputValues = other.inputValues;
		}
	}

	public long getRecordID() {
		return recordID;
	}

	public boolean isClassification() {
		return classification;
	}

	public Map<DataVal, Double> getVotes() {
		return votes;
	}

	public double getSum() {
		return sum;
	}

	public int getCount() {
		return count;
	}

	/** @return the input record, or null when it was not kept */
	public Record getInputRecord() {
		if (inputValues == null) {
			return null;
		}
		final DataVal[] values = inputValues;
		return new Record() {
			@Override
			public DataVal getField(int pos) {
				return values[pos];
			}

			@Override
			public int getNumFields() {
				return values.length;
			}
		};
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeLong(recordID);
		out.writeBoolean(classification);
		out.writeInt(votes.size());
		for (Map.Entry<DataVal, Double> e : votes.entrySet()) {
			ACSerializationUtils.writeDataVal(e.getKey(), out);
			out.writeDouble(e.getValue());
		}
		out.writeDouble(sum);
		out.writeInt(count);
		out.writeInt(inputValues == null ? -1 : inputValues.length);
		if (inputValues != null) {
			for (DataVal v : inputValues) {
				ACSerializationUtils.writeDataVal(v, out);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		recordID = in.readLong();
		classification = in.readBoolean();
		votes = new LinkedHashMap<DataVal, Double>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			DataVal key = ACSerializationUtils.readDataVal(in);
			votes.put(key, in.readDouble());
		}
		sum = in.readDouble();
		count = in.readInt();
		n = in.readInt();
		inputValues = null;
		if (n >= 0) {
			inputValues = new DataVal[n];
			for (int i = 0; i < n; i++) {
				inputValues[i] = ACSerializationUtils.readDataVal(in);
			}
		}
		return this;
	}
}
