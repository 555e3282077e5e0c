/*
 * Serializes a single int as four bytes with writeInt and reads it back with readInt; readObject
 * overwrites the field and returns the same instance.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A placeholder instruction or shared data that carries a single number.
 */
public class DummySharedData implements ACSerializable {

	private int value;

	/**
	 * Needed so that an instance can be created before readObject fills in its value.
	 */
	public DummySharedData() {
	}

	public DummySharedData(int value) {
		this.value = value;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(value);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		value = dataInput.readInt();
		return this;
	}
}
