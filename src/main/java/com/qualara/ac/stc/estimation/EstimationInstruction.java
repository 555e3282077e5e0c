/*
 * Holds a list of thetas, appended one at a time, which round-trips through writeObject and
 * readObject as a double list.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The thetas whose models one estimation mapper estimates.
 */
public class EstimationInstruction implements ACSerializable {

	private List<Double> thetas = new ArrayList<Double>();

	public void addThetas(Double theta) {
		thetas.add(theta);
	}

	public List<Double> getThetas() {
		return thetas;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleList(thetas, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Reading replaces the whole list rather than appending to it, and returns this.
		thetas = ACSerializationUtils.readDoubleArrayList(in);
		return this;
	}
}
