package com.qualara.ac.pi.pmml;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The PMML of the model whose predictors are weighed, as the map tasks receive it.
 */
public class PISharedPMML implements ACSerializable {

	private byte[] pmml = new byte[0];

	public PISharedPMML() {
	}

	public PISharedPMML(byte[] pmml) {
		this.pmml = pmml;
	}

	public byte[] getPMML() {
		return pmml;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(pmml.length);
		out.write(pmml);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		pmml = new byte[in.readInt()];
		in.readFully(pmml);
		return this;
	}
}
