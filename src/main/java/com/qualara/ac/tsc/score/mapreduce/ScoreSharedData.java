/*
 * Pairs a map from reduce-group key to that group's targets with the input variable list, and
 * serializes both into one stream. The stream holds the group count, then for each group its key,
 * its target count and its targets, and then the variable list. readObject reads them back in
 * exactly that order into new containers, so the map keeps the writer's group order.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the data parallel score plan shares with its mappers and reducers: the targets of each
 * reduce group, by group key, and the variables of the input data.
 */
public class ScoreSharedData implements ACSerializable {

	/**
	 * A target may sit in several lists; getKey reports only the first group, in map order, that
	 * lists it.
	 */
	private Map<String, List<String>> keyTargetsInfo;
	private VarList inputVarList;

	public ScoreSharedData() {
		this(new LinkedHashMap<String, List<String>>(), new VarList());
	}

	public ScoreSharedData(Map<String, List<String>> keyTargetsInfo, VarList inputVarList) {
		this.keyTargetsInfo = keyTargetsInfo;
		this.inputVarList = inputVarList;
	}

	public Map<String, List<String>> getKeyTargetsInfo() {
		return keyTargetsInfo;
	}

	public VarList getInputVarList() {
		return inputVarList;
	}

	/**
	 * @return the key of the group of the target, or null
	 */
	public String getKey(String target) {
		// This is a linear search through every group's list, so each call costs up to the total
		// number of targets. It returns null when no group holds the target.
		for (Map.Entry<String, List<String>> entry : keyTargetsInfo.entrySet()) {
			if (entry.getValue().contains(target)) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(keyTargetsInfo.size());
		for (Map.Entry<String, List<String>> entry : keyTargetsInfo.entrySet()) {
			ACSerializationUtils.writeString(entry.getKey(), out);
			out.writeInt(entry.getValue().size());
			for (String target : entry.getValue()) {
				ACSerializationUtils.writeString(target, out);
			}
		}
		// The variable list is written last and must also be read last.
		inputVarList.writeObject(out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// A LinkedHashMap preserves the written group order, and each target list is sized by its
		// read count.
		keyTargetsInfo = new LinkedHashMap<String, List<String>>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = ACSerializationUtils.readString(in);
			int m = in.readInt();
			List<String> targets = new ArrayList<String>(m);
			for (int j = 0; j < m; j++) {
				targets.add(ACSerializationUtils.readString(in));
			}
			keyTargetsInfo.put(key, targets);
		}
		inputVarList = new VarList();
		inputVarList.readObject(in);
		return this;
	}
}
