/*
 * Holds a scenario task's predicted values per target, the values substituted for the root, and a
 * status code with message arguments. merge folds partial results together, and writeObject and
 * readObject carry them between tasks in a fixed order.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The predicted values of target series in a scenario, by target, and the values the root took.
 * A code other than 0 tells that the task failed for want of a series.
 */
public class SAResults implements ACSerializable {

	private int code = 0;
	private Object[] objArguments = new Object[0];
	private Map<FieldID, double[]> predicted = new LinkedHashMap<FieldID, double[]>();
	/**
	 * Empty by default; merge replaces it only with a non-empty list from another result.
	 */
	private List<Double> substitutedValues = new ArrayList<Double>();

	public void put(FieldID target, double[] values) {
		predicted.put(target, values);
	}

	public Map<FieldID, double[]> getPredicted() {
		return predicted;
	}

	/**
	 * Predictions for a target id that is already present are replaced by the other object's.
	 */
	public void merge(SAResults other) {
		predicted.putAll(other.predicted);
		// The last non-empty list merged wins, so an empty list from one part never wipes out
		// values another part supplied.
		if (!other.substitutedValues.isEmpty()) {
			substitutedValues = other.substitutedValues;
		}
		// A failure is carried over but never cleared: merging a result with code 2 and then an OK
		// result leaves code 2, with the failing part's arguments.
		if (!other.isOK()) {
			code = other.code;
			objArguments = other.objArguments;
		}
	}

	public List<Double> getSubstitutedValues() {
		return substitutedValues;
	}

	public void setSubstitutedValues(List<Double> substitutedValues) {
		this.substitutedValues = substitutedValues;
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
			// Arguments go out as String.valueOf text, so they read back as Strings.
			ACSerializationUtils.writeString(String.valueOf(o), out);
		}
		out.writeInt(predicted.size());
		for (Map.Entry<FieldID, double[]> e : predicted.entrySet()) {
			ACSerializationUtils.writeString(e.getKey().toString(), out);
			ACSerializationUtils.writeDoubleArray(e.getValue(), out);
		}
		// Written after the map, so readObject reads it last.
		ACSerializationUtils.writeDoubleList(substitutedValues, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		code = in.readInt();
		objArguments = new Object[in.readInt()];
		for (int i = 0; i < objArguments.length; i++) {
			objArguments[i] = ACSerializationUtils.readString(in);
		}
		int n = in.readInt();
		// Builds a fresh map and then a fresh list, so nothing from an earlier state survives a
		// read.
		predicted = new LinkedHashMap<FieldID, double[]>();
		for (int i = 0; i < n; i++) {
			FieldID id = new FieldID(ACSerializationUtils.readString(in));
			predicted.put(id, ACSerializationUtils.readDoubleArray(in));
		}
		substitutedValues = ACSerializationUtils.readDoubleArrayList(in);
		return this;
	}
}
