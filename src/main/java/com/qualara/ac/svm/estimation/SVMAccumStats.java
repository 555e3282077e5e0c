package com.qualara.ac.svm.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named arrays of sums that the mappers of an SVM job accumulate and the reducer adds up: case
 * counts, column sums, machines weighted by their cases, classification counts, sums of squares.
 * The director sends its results to the mappers in the same form.
 */
public class SVMAccumStats implements ACSerializable {

	private static final long serialVersionUID = 1L;

	private TreeMap<String, double[]> sums = new TreeMap<String, double[]>();

	/**
	 * Adds the values to the named sums, which start at 0.
	 */
	public void add(String name, double... values) {
		double[] s = sums.get(name);
		if (s == null) {
			sums.put(name, values.clone());
			return;
		}
		for (int i = 0; i < values.length; i++) {
			s[i] += values[i];
		}
	}

	/**
	 * Adds all the sums of the other statistics.
	 */
	public void merge(SVMAccumStats other) {
		for (Map.Entry<String, double[]> e : other.sums.entrySet()) {
			add(e.getKey(), e.getValue());
		}
	}

	/**
	 * @return the named sums, or null
	 */
	public double[] get(String name) {
		return sums.get(name);
	}

	public void set(String name, double[] values) {
		sums.put(name, values);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(sums.size());
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), dataOutput);
			ACSerializationUtils.writeDoubleArray(e.getValue(), dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		sums = new TreeMap<String, double[]>();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			String name = ACSerializationUtils.readString(dataInput);
			sums.put(name, ACSerializationUtils.readDoubleArray(dataInput));
		}
		return this;
	}
}
