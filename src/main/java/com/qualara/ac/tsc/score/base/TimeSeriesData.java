package com.qualara.ac.tsc.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Values that a map task reports to its director, such as the last valid time point of a series
 * (first element).
 */
public class TimeSeriesData implements ACSerializable {

	private double[] data;

	public TimeSeriesData() {
		this(new double[0]);
	}

	public TimeSeriesData(double[] data) {
		this.data = data;
	}

	public double[] toArray() {
		return data;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDoubleArray(data, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		data = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}
}
