package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The root cause scores of candidate series, with the time point at which each was most
 * anomalous. A code other than 0 tells that the task failed for want of a target series.
 */
public class RCAResult implements ACSerializable {

	private int code = 0;
	private Object[] objArguments = new Object[0];
	private Map<FieldID, double[]> scores = new LinkedHashMap<FieldID, double[]>();

	/**
	 * @param score the root cause score of the series, from 0 to 1
	 * @param timePoint the time point at which the series was most anomalous
	 */
	public void put(FieldID id, double score, int timePoint) {
		scores.put(id, new double[] { score, timePoint });
	}

	/** @return the score and the time point of each series */
	public Map<FieldID, double[]> getScores() {
		return scores;
	}

	public void merge(RCAResult other) {
		scores.putAll(other.scores);
	}

	public boolean isOK() {
		return code == 0;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setObjArguments(Object[] objArguments) {
		this.objArguments = objArguments == null ? new Object[0] : objArguments;
	}

	/**
	 * @throws ACException the error the task met
	 */
	public void throwExecption() {
		throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, objArguments);
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(code);
		out.writeInt(objArguments.length);
		for (Object o : objArguments) {
			ACSerializationUtils.writeString(String.valueOf(o), out);
		}
		out.writeInt(scores.size());
		for (Map.Entry<FieldID, double[]> e : scores.entrySet()) {
			ACSerializationUtils.writeString(e.getKey().toString(), out);
			ACSerializationUtils.writeDoubleArray(e.getValue(), out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		code = in.readInt();
		objArguments = new Object[in.readInt()];
		for (int i = 0; i < objArguments.length; i++) {
			objArguments[i] = ACSerializationUtils.readString(in);
		}
		int n = in.readInt();
		scores = new LinkedHashMap<FieldID, double[]>();
		for (int i = 0; i < n; i++) {
			FieldID id = new FieldID(ACSerializationUtils.readString(in));
			scores.put(id, ACSerializationUtils.readDoubleArray(in));
		}
		return this;
	}
}
