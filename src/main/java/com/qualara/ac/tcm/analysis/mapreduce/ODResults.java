/*
 * Gathers a map task's outlier detections keyed by target series id, with a status code and
 * message arguments. It serializes them as the code, the argument strings, then each id followed
 * by its ODResult.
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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outlier detections of a map task, by target. A code other than 0 tells that the task failed
 * for want of a target series, with the arguments of that message.
 */
public class ODResults implements ACSerializable {

	private int code = 0;
	private Object[] objArguments = new Object[0];
	/**
	 * The LinkedHashMap keeps targets in the order they were put; putting an id again replaces its
	 * result.
	 */
	private Map<FieldID, ODResult> results = new LinkedHashMap<FieldID, ODResult>();

	public void put(FieldID id, ODResult result) {
		results.put(id, result);
	}

	public ODResult get(FieldID id) {
		return results.get(id);
	}

	public void merge(ODResults other) {
		// Only results are copied, and entries from other replace any entries here with the same
		// id.
		results.putAll(other.results);
	}

	public boolean isOK() {
		return code == 0;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setObjArguments(Object[] objArguments) {
		// Null becomes an empty array so that writeObject can always take its length.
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
			// Arguments are written as String.valueOf text, so after readObject they are all
			// Strings: an Integer 3 comes back as "3".
			ACSerializationUtils.writeString(String.valueOf(o), out);
		}
		out.writeInt(results.size());
		for (Map.Entry<FieldID, ODResult> e : results.entrySet()) {
			ACSerializationUtils.writeString(e.getKey().toString(), out);
			e.getValue().writeObject(out);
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
		// Builds a fresh map, so reading into a used instance drops its earlier results.
		results = new LinkedHashMap<FieldID, ODResult>();
		for (int i = 0; i < n; i++) {
			FieldID id = new FieldID(ACSerializationUtils.readString(in));
			ODResult r = new ODResult();
			r.readObject(in);
			results.put(id, r);
		}
		return this;
	}
}
