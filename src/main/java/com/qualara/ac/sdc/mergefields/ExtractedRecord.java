/*
 * Exposes a list of DataVal values as a Record, where the field position is the list index. The
 * list is held, not copied, so later changes to it show through.
 */
package com.qualara.ac.sdc.mergefields;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * A record over a list of values.
 */
public class ExtractedRecord implements Record {

	protected List<DataVal> values;

	public ExtractedRecord(List<DataVal> values) {
		this.values = values;
	}

	@Override
	public DataVal getField(int pos) {
		return values.get(pos);
	}

	@Override
	public int getNumFields() {
		return values.size();
	}
}
