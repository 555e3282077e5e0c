package com.qualara.datarecord;

/**
 * A record: an ordered row of field values. A missing value is a DataVal of a NULL_ type, never a
 * Java null.
 */
public interface Record {

	/**
	 * Returns the value at the given zero based position.
	 */
	DataVal getField(int pos);

	/**
	 * Returns the number of values in the record.
	 */
	int getNumFields();
}
