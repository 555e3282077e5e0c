package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

/**
 * An input record followed by its time index (1 for the first time point, 0 for a time outside
 * the range).
 */
public class ParseRegularRecord implements Record {

	private final Record record;
	private final IntVal index;

	public ParseRegularRecord(Record record, long index) {
		this.record = record;
		this.index = new IntVal(index);
	}

	@Override
	public DataVal getField(int pos) {
		return pos == record.getNumFields() ? index : record.getField(pos);
	}

	@Override
	public int getNumFields() {
		return record.getNumFields() + 1;
	}
}
