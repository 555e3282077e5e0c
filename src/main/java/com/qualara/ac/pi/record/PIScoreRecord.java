package com.qualara.ac.pi.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A copy of a record whose fields can be replaced, which the scorer hands to the scoring
 * component.
 */
public class PIScoreRecord implements Record {

	private final DataVal[] values;

	public PIScoreRecord(Record record) {
		values = new DataVal[record.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			values[i] = record.getField(i);
		}
	}

	public void setField(int pos, DataVal val) {
		values[pos] = val;
	}

	@Override
	public DataVal getField(int pos) {
		return values[pos];
	}

	@Override
	public int getNumFields() {
		return values.length;
	}
}
