/*
 * Carries the data information and a container flag to the environment mappers, serialized as the
 * data information followed by one boolean.
 */
package com.qualara.ac.srf.mr.env;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.DataInformation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the mappers of the environment job share: the data information and whether input containers
 * are handed to them.
 */
public class GetEnvSharedData implements ACSerializable {

	private DataInformation dataInfo;
	private boolean hasContainers;

	/**
	 * Used before readObject, which creates its own DataInformation, so the fields start null
	 * until then.
	 */
	public GetEnvSharedData() {
	}

	public GetEnvSharedData(DataInformation dataInfo, boolean hasContainers) {
		this.dataInfo = dataInfo;
		this.hasContainers = hasContainers;
	}

	public DataInformation getDataInfo() {
		return dataInfo;
	}

	public boolean hasContainers() {
		return hasContainers;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// dataInfo is dereferenced here and so must be set; readObject reads the same two items in
		// the same order.
		dataInfo.writeObject(out);
		out.writeBoolean(hasContainers);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		dataInfo = new DataInformation();
		dataInfo.readObject(in);
		hasContainers = in.readBoolean();
		return this;
	}
}
