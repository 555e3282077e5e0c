/*
 * Holds two maps from lists of data values to integer indexes, one for strata and one for groups,
 * and writes and reads them in a fixed binary layout. writeObject emits the stratum map and then
 * the group map, each as its entry count followed by every key and its index; readObject reads
 * them back in that order and replaces both maps.
 */
package com.qualara.ac.aclifetime.dp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;

/**
 * What the data preparation of a lifetime analysis hands to its tasks: the strata and the groups
 * found so far, each mapped to its index.
 */
public class DPSharedData implements ACSerializable {

	private Map<ArrayList<DataVal>, Integer> stratum2Index = new HashMap<ArrayList<DataVal>, Integer>();
	private Map<ArrayList<DataVal>, Integer> group2Index = new HashMap<ArrayList<DataVal>, Integer>();

	public DPSharedData() {
	}

	public DPSharedData(Map<ArrayList<DataVal>, Integer> stratum2Index, Map<ArrayList<DataVal>, Integer> group2Index) {
		// The given maps are stored as they are, so later changes made by the caller show here.
		this.stratum2Index = stratum2Index;
		this.group2Index = group2Index;
	}

	public Map<ArrayList<DataVal>, Integer> getStratum2Index() {
		return stratum2Index;
	}

	public Map<ArrayList<DataVal>, Integer> getGroup2Index() {
		return group2Index;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		writeMap(stratum2Index, out);
		writeMap(group2Index, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		stratum2Index = readMap(in);
		group2Index = readMap(in);
		return this;
	}

	private static void writeMap(Map<ArrayList<DataVal>, Integer> map, DataOutput out) throws IOException {
		out.writeInt(map.size());
		// A HashMap gives no fixed order, so entries may be written in any order; readMap puts
		// them back by key, so the order does not matter.
		for (Map.Entry<ArrayList<DataVal>, Integer> e : map.entrySet()) {
			writeValues(e.getKey(), out);
			out.writeInt(e.getValue());
		}
	}

	private static Map<ArrayList<DataVal>, Integer> readMap(DataInput in) throws IOException {
		int n = in.readInt();
		Map<ArrayList<DataVal>, Integer> map = new HashMap<ArrayList<DataVal>, Integer>();
		for (int i = 0; i < n; i++) {
			ArrayList<DataVal> key = readValues(in);
			map.put(key, in.readInt());
		}
		return map;
	}

	/** Writes a list of values, as the data preparation keys its strata and groups. */
	public static void writeValues(ArrayList<DataVal> values, DataOutput out) throws IOException {
		// A key is its length followed by each value, so an empty list writes only the int 0 and a
		// list of two values writes 2 and then both values.
		out.writeInt(values.size());
		for (DataVal val : values) {
			ACSerializationUtils.writeDataVal(val, out);
		}
	}

	/** Reads a list written by {@link #writeValues(ArrayList, DataOutput)}. */
	public static ArrayList<DataVal> readValues(DataInput in) throws IOException {
		int n = in.readInt();
		ArrayList<DataVal> values = new ArrayList<DataVal>(n);
		for (int i = 0; i < n; i++) {
			values.add(ACSerializationUtils.readDataVal(in));
		}
		return values;
	}
}
