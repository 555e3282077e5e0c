package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The data the AR forecast plan shares with its mappers: none beyond the fact of the shared
 * channel, since each mapper reads the models and the series itself.
 */
public class ARSharedData implements ACSerializable {

	@Override
	public void writeObject(DataOutput out) throws IOException {
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		return this;
	}
}
