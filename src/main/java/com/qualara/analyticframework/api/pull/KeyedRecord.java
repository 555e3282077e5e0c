package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A record tagged with a key, e.g. the key by which map outputs are grouped for the reduce step.
 */
public class KeyedRecord implements Record {

	private final String key;
	private final Record record;

	public KeyedRecord(String key, Record record) {
		this.key = key;
		this.record = record;
	}

	public String getKey() {
		return key;
	}

	public Record getRecord() {
		return record;
	}

	@Override
	public DataVal getField(int pos) {
		return record.getField(pos);
	}

	@Override
	public int getNumFields() {
		return record.getNumFields();
	}
}
