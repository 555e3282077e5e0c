/*
 * Holds the field groups computed for the SDC merge and serializes them for the shared-data
 * channel. Each inner list of the scale and categorical lists holds the variable indexes of one
 * group, and that group becomes one list field. The flat list holds the indexes of the mapped
 * flags. writeObject and readObject use the same order: scale groups, then categorical groups,
 * then mapped flags.
 */
package com.qualara.ac.sdc.output;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The merged fields: the groups of scale fields and of categorical fields (variable indexes), each
 * group one list field, and the flag fields mapped to one list field of names.
 */
public class MergedFieldsResult implements ACSerializable {

	/**
	 * The defaults are empty lists, so an object made with the no-argument constructor has no
	 * groups.
	 */
	protected List<List<Integer>> scaIndexList = new ArrayList<List<Integer>>();
	protected List<List<Integer>> catIndexList = new ArrayList<List<Integer>>();
	protected List<Integer> mapFieldIndexList = new ArrayList<Integer>();

	public MergedFieldsResult() {
	}

	public MergedFieldsResult(List<List<Integer>> scaIndexList, List<List<Integer>> catIndexList,
			List<Integer> mapFieldIndexList) {
		// The lists are stored as given, not copied, so they stay shared with the caller.
		this.scaIndexList = scaIndexList;
		this.catIndexList = catIndexList;
		this.mapFieldIndexList = mapFieldIndexList;
	}

	public List<List<Integer>> getScaIndexList() {
		return scaIndexList;
	}

	public List<List<Integer>> getCatIndexList() {
		return catIndexList;
	}

	public List<Integer> getMapFieldIndexList() {
		return mapFieldIndexList;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		writeNestList(scaIndexList, dataOutput);
		writeNestList(catIndexList, dataOutput);
		ACSerializationUtils.writeIntList(mapFieldIndexList, dataOutput);
	}

	@Override
	public MergedFieldsResult readObject(DataInput dataInput) throws IOException {
		scaIndexList = readNestList(dataInput);
		catIndexList = readNestList(dataInput);
		mapFieldIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		return this;
	}

	/**
	 * Writes the group count as an int, then each group through writeIntList. Example: [[3, 7],
	 * [5]] writes 2, then the two groups.
	 */
	private static void writeNestList(List<List<Integer>> list, DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(list.size());
		for (List<Integer> sub : list) {
			ACSerializationUtils.writeIntList(sub, dataOutput);
		}
	}

	private static List<List<Integer>> readNestList(DataInput dataInput) throws IOException {
		int size = dataInput.readInt();
		// The count read first serves as the initial capacity and as the loop bound for reading
		// groups.
		List<List<Integer>> list = new ArrayList<List<Integer>>(size);
		for (int i = 0; i < size; i++) {
			list.add(ACSerializationUtils.readIntArrayList(dataInput));
		}
		return list;
	}
}
