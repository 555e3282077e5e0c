package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsg;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Base class of all data values. Subclasses implement (1) "public void
 * write(DataOutput out)", which writes the DataVal to the DataOutput stream,
 * and (2) "public DataVal read(DataInput in)", which reads a value from the
 * DataInput and returns the DataVal holding it.
 */

public abstract class DataVal implements Comparable<DataVal> {

	/**
	 * Each null variant is its non-null type plus 100, e.g. INT 1 and NULL_INT 101; these integers
	 * are the type bytes written to the stream, so they must fit in a signed byte.
	 */
	public enum DataType {
		INT(1), 
		NULL_INT(101), 
		REAL(2), 
		NULL_REAL(102), 
		STRING(3), 
		NULL_STRING(103), 
		DATE(4), 
		NULL_DATE(104), 
		TIME(5), 
		NULL_TIME(105), 
		TIMESTAMP(6), 
		NULL_TIMESTAMP(106), 
		OPAQUE(7), 
		NULL_OPAQUE(107), 
		LIST(8), 
		NULL_LIST(108);

		private int value;
		private DataType(int value) {
			this.value = value;
		}
		public int toInt() { return value; }
		/**
		 * Any value outside the sixteen listed ones throws, carrying that value in the message.
		 */
		public static DataType fromInt(int value) {
			switch (value) {
			case 1: return INT;
			case 2: return REAL;
			case 3: return STRING;
			case 4: return DATE;
			case 5: return TIME;
			case 6: return TIMESTAMP;
			case 7: return OPAQUE;
			case 8: return LIST;
			
			case 101: return NULL_INT;
			case 102: return NULL_REAL;
			case 103: return NULL_STRING;
			case 104: return NULL_DATE;
			case 105: return NULL_TIME;
			case 106: return NULL_TIMESTAMP;
			case 107: return NULL_OPAQUE;
			case 108: return NULL_LIST;
			default:
				throw new RecordException(new LocMsg(DataRecordMessages.UNKNOWN_TYPE, value));
			}
		}

		/**
		 * Date, time and timestamp count as real types as well as REAL, with their null forms.
		 */
		public boolean isRealType() {
			return (this == REAL || this == NULL_REAL || this == DATE || this == NULL_DATE || this == TIME || this == NULL_TIME || this == TIMESTAMP || this == NULL_TIMESTAMP);
		}
		
		public boolean isNullType() {
			return (this == NULL_INT || this == NULL_REAL || this == NULL_STRING || this == NULL_LIST || this == NULL_OPAQUE 
					|| this == NULL_DATE || this == NULL_TIME || this == NULL_TIMESTAMP);
		}
	}

	protected DataType dataType;

	protected DataVal(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Write method that writes the Data Val to a DataOutput stream so it can be
	 * serialized.
	 * 
	 * @param out
	 *            the DataOutput the DataVal should be written to.
	 */
	public abstract void write(DataOutput out);

	/**
	 * Read method that reads the Data Val from a DataInput stream.
	 * 
	 * @param in
	 *            the DataInput the DataVal should be read from.
	 * @return the DataVal object representing the read value.
	 */
	public abstract DataVal read(DataInput in);

	/**
	 * Returns the DataType of the DataVal object.
	 * 
	 * @return the DataType of the DataVal object.
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * Returns the Object value contained in the DataVal at the data's
	 * resolution.
	 * 
	 * @return the Object value contained in the DataVal
	 */
	public abstract Object getUnderlyingValue();

	/**
	 * Returns if the DataVal has a null value.
	 * 
	 * @return true if the DataVal has a null value, false otherwise.
	 */
	public abstract boolean isNull();

	/**
	 * Compares this Data Val to the specified DataVal object. The result is a
	 * negative integer if this object is less than the specified object, zero if
	 * they are equal, and a positive integer as this object is greater than
	 * specified object.
	 * 
	 * There are a couple of notable differences between the ordering introduced
	 * by compareTo and the ordering introduced by hashCode and equals:
	 * <ul>
	 * <li>Null values are considered equal and therefore add no ordering
	 * <li>Null values are considered to be less than non-null values
	 * </ul>
	 * 
	 * @param dv
	 *            the Data Val to compare to
	 * @return negative int if this object is less than dv,
	 *         0 if dv is equal to this object,
	 *         positive int if this object is greater than dv,
	 *         -2 if dv is not comparable to this object or dv is null.
	 */
	@Override
	public abstract int compareTo(DataVal dv);
}
