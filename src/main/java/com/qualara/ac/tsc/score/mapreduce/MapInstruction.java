/*
 * Carries a list of series ids to one mapper through the framework's serialization. writeObject
 * sends the count and then each id, and readObject rebuilds a fresh list in the same order.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The targets that one task parallel score mapper scores, by series id.
 */
public class MapInstruction implements ACSerializable {

	private List<String> entryList;

	public MapInstruction() {
		this(new ArrayList<String>());
	}

	public MapInstruction(List<String> entryList) {
		this.entryList = entryList;
	}

	public List<String> getEntryList() {
		return entryList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The count comes first so readObject knows how many strings follow; an empty list writes
		// only 0.
		out.writeInt(entryList.size());
		for (String entry : entryList) {
			ACSerializationUtils.writeString(entry, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// A new list replaces any earlier one, so a reused instance holds only the ids just read.
		entryList = new ArrayList<String>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			entryList.add(ACSerializationUtils.readString(in));
		}
		return this;
	}
}
