/*
 * Carries the list of model container entry names that one map task should process, serialized as
 * a count followed by each name.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The instruction of one map task: the names of the model container entries it works on.
 */
public class MapInstruction implements ACSerializable {

	private List<String> entryList = new ArrayList<String>();

	public void addEntryName(String name) {
		entryList.add(name);
	}

	public List<String> getEntryList() {
		return entryList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(entryList.size());
		for (String name : entryList) {
			ACSerializationUtils.writeString(name, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		int n = in.readInt();
		// Reading replaces the list rather than appending to it, and restores the names in the
		// order writeObject wrote them; a count of zero yields an empty list.
		entryList = new ArrayList<String>(n);
		for (int i = 0; i < n; i++) {
			entryList.add(ACSerializationUtils.readString(in));
		}
		return this;
	}
}
