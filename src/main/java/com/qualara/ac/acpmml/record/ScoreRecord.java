/*
 * Holds a fixed-size array of values addressed by position, which subclasses write directly.
 * Positions hold Java null until set, and an index outside 0 to size - 1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.Arrays;

/**
 * A record of values set by position.
 */
public class ScoreRecord implements Record {

	protected DataVal[] fields;

	public ScoreRecord(int size) {
		fields = new DataVal[size];
	}

	@Override
	public DataVal getField(int index) {
		return fields[index];
	}

	@Override
	public int getNumFields() {
		return fields.length;
	}

	public void setField(int index, DataVal value) {
		fields[index] = value;
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
