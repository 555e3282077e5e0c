package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Several records read as one: the fields of the first, then those of the second, and so on.
 */
public class ChainedRecord implements Record {

	private final List<Record> records = new ArrayList<Record>();

	public ChainedRecord(Record first) {
		records.add(first);
	}

	public void addRecord(Record record) {
		records.add(record);
	}

	public void setRecord(int index, Record record) {
		records.set(index, record);
	}

	@Override
	public DataVal getField(int index) {
		for (Record r : records) {
			int n = r.getNumFields();
			if (index < n) {
				return r.getField(index);
			}
			index -= n;
		}
		throw new IndexOutOfBoundsException("field " + index);
	}

	@Override
	public int getNumFields() {
		int n = 0;
		for (Record r : records) {
			n += r.getNumFields();
		}
		return n;
	}
}
