package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * An output record of the centroid job: the values of the location and its coordinates.
 */
public class CentroIdRecord implements Record {

	private final List<DataVal> fields;

	public CentroIdRecord(List<DataVal> fields) {
		this.fields = fields;
	}

	@Override
	public DataVal getField(int pos) {
		return fields.get(pos);
	}

	@Override
	public int getNumFields() {
		return fields.size();
	}
}
