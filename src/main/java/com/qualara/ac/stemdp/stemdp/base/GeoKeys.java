package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The geo key values of one record.
 */
public class GeoKeys {

	private List<DataVal> dataVals = new ArrayList<DataVal>();

	/**
	 * @return the values of the record at the positions, in that order
	 */
	public GeoKeys getGeoKeys(Record record, List<Integer> positions) {
		GeoKeys keys = new GeoKeys();
		for (int pos : positions) {
			keys.dataVals.add(record.getField(pos));
		}
		return keys;
	}

	public List<DataVal> getDataVals() {
		return dataVals;
	}
}
