/*
 * Serializable table from a location key list to its coordinate list, kept in insertion order by a
 * LinkedHashMap. It is filled one record at a time by addGeoMap and combined across results by
 * merge. writeObject and readObject use the same layout: the entry count, then for each entry the
 * key size, each key value and the coordinate list.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Table from a location (its id followed by its geo key or region name values) to its
 * coordinates (x, y).
 */
public class GeoCoorMapTableResult implements ACSerializable {

	private Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap = new LinkedHashMap<ArrayList<DataVal>, ArrayList<Double>>();

	public void addGeoMap(ArrayList<DataVal> location, ArrayList<Double> coordinates) {
		geoKeyMap.put(location, coordinates);
	}

	public Map<ArrayList<DataVal>, ArrayList<Double>> getGeoKeyMap() {
		return geoKeyMap;
	}

	/**
	 * On an equal key, the other table's coordinates replace these; new keys are placed after the
	 * existing ones.
	 */
	public void merge(GeoCoorMapTableResult other) {
		geoKeyMap.putAll(other.geoKeyMap);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(geoKeyMap.size());
		for (Map.Entry<ArrayList<DataVal>, ArrayList<Double>> e : geoKeyMap.entrySet()) {
			dataOutput.writeInt(e.getKey().size());
			for (DataVal val : e.getKey()) {
				ACSerializationUtils.writeDataVal(val, dataOutput);
			}
			ACSerializationUtils.writeDoubleList(e.getValue(), dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reading replaces the whole table, so any earlier entries are dropped.
		geoKeyMap = new LinkedHashMap<ArrayList<DataVal>, ArrayList<Double>>();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			int size = dataInput.readInt();
			ArrayList<DataVal> key = new ArrayList<DataVal>();
			for (int j = 0; j < size; j++) {
				key.add(ACSerializationUtils.readDataVal(dataInput));
			}
			geoKeyMap.put(key, ACSerializationUtils.readDoubleArrayList(dataInput));
		}
		return this;
	}
}
