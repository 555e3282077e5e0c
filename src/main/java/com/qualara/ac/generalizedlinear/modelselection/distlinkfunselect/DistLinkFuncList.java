package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Candidate distribution and link combinations with their indexes in the whole list of
 * candidates; the model selection deals them out to its mappers.
 */
public class DistLinkFuncList implements ACSerializable {

	private List<DistLinkFuncComb> combs = new ArrayList<DistLinkFuncComb>();
	private List<Integer> indexes = new ArrayList<Integer>();

	public DistLinkFuncList() {
	}

	/** The combinations are numbered from 0 in their order. */
	public DistLinkFuncList(List<DistLinkFuncComb> combs) {
		this.combs = combs;
		for (int i = 0; i < combs.size(); i++) {
			indexes.add(i);
		}
	}

	public List<DistLinkFuncComb> getDistLinkFuncList() {
		return combs;
	}

	public List<Integer> getDistLinkFuncIndex() {
		return indexes;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObjectList(DistLinkFuncComb.class, combs, out);
		ACSerializationUtils.writeIntList(indexes, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		combs = ACSerializationUtils.readObjectArrayList(DistLinkFuncComb.class, in);
		indexes = ACSerializationUtils.readIntArrayList(in);
		return this;
	}
}
