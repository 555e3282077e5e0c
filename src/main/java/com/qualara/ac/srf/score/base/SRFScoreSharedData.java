package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What all scoring mappers share. They read the forest from their input container and their trees
 * from their instruction, so nothing more is shared.
 */
public class SRFScoreSharedData implements ACSerializable {

	@Override
	public void writeObject(DataOutput out) throws IOException {
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		return this;
	}
}
