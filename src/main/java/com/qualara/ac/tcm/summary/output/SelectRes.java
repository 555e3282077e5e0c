/*
 * Carries the models one selection task kept, with their fit values, as an ACSerializable. The ids
 * and values sit in two arrays of equal length that match index for index. readObject reads the
 * fields in the same order that writeObject writes them.
 */
package com.qualara.ac.tcm.summary.output;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The models one selection task kept, best first, with the value of the fit statistic of each.
 */
public class SelectRes implements ACSerializable {

	private String[] fieldIDArray = new String[0];
	private double[] valueArray = new double[0];

	public SelectRes() {
	}

	public SelectRes(List<String> fieldIDs, List<Double> values) {
		// The lists are copied into arrays, so later changes to the lists do not reach this
		// object.
		fieldIDArray = fieldIDs.toArray(new String[fieldIDs.size()]);
		valueArray = new double[values.size()];
		for (int i = 0; i < valueArray.length; i++) {
			valueArray[i] = values.get(i);
		}
	}

	public int getSelectedNum() {
		return fieldIDArray.length;
	}

	public String[] getFieldIDArray() {
		return fieldIDArray;
	}

	public double[] getValueArray() {
		return valueArray;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The count goes first so that readObject can size the id array before it reads the
		// strings.
		out.writeInt(fieldIDArray.length);
		for (String id : fieldIDArray) {
			ACSerializationUtils.writeString(id, out);
		}
		// The values follow all of the ids, so they must be read back after the ids.
		ACSerializationUtils.writeDoubleArray(valueArray, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		fieldIDArray = new String[in.readInt()];
		for (int i = 0; i < fieldIDArray.length; i++) {
			fieldIDArray[i] = ACSerializationUtils.readString(in);
		}
		valueArray = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
