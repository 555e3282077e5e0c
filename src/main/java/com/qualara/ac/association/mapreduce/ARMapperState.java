package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the director tells the mappers for one pass of rule mining: in the first pass nothing (every
 * item is counted); later, the frequent items (an item's id is its index) and the candidate item
 * sets, as item ids, whose transactions are counted.
 */
public class ARMapperState implements ACSerializable {

	private List<String> items = new ArrayList<String>();
	private List<int[]> candidates = new ArrayList<int[]>();

	public ARMapperState() {
	}

	public ARMapperState(List<String> items, List<int[]> candidates) {
		this.items = items;
		this.candidates = candidates;
	}

	/**
	 * @return whether this is the first pass, which counts the single items
	 */
	public boolean isFirstPass() {
		return candidates.isEmpty();
	}

	public List<String> getItems() {
		return items;
	}

	public List<int[]> getCandidates() {
		return candidates;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(items.size());
		for (String item : items) {
			out.writeUTF(item);
		}
		out.writeInt(candidates.size());
		for (int[] c : candidates) {
			out.writeInt(c.length);
			for (int id : c) {
				out.writeInt(id);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		items = new ArrayList<String>();
		candidates = new ArrayList<int[]>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			items.add(in.readUTF());
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			int[] c = new int[in.readInt()];
			for (int j = 0; j < c.length; j++) {
				c[j] = in.readInt();
			}
			candidates.add(c);
		}
		return this;
	}
}
