/*
 * Wraps a long as an INT value, with a shared NULL_INT instance for missing values, and passes it
 * through DataOutput and DataInput, rethrowing I/O errors as RecordException. Ordering, equality
 * and hashing take the data type into account.
 */
package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Integer value, stored as a long and written as 8 bytes. The null value writes no payload.
 */
public class IntVal extends DataVal {

	private static final IntVal INT_NULL = new IntVal(DataType.NULL_INT);

	private long val;

	public IntVal() {
		super(DataType.INT);
	}

	public IntVal(long val) {
		super(DataType.INT);
		this.val = val;
	}

	private IntVal(DataType dataType) {
		super(dataType);
	}

	public static IntVal makeNull() {
		return INT_NULL;
	}

	public long getVal() {
		return val;
	}

	@Override
	public void write(DataOutput out) {
		try {
			if (!isNull()) {
				out.writeLong(val);
			}
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	/**
	 * Always consumes 8 bytes, whereas write emits none for the null value, so the caller must
	 * decide from the data type whether a payload follows.
	 */
	@Override
	public IntVal read(DataInput in) {
		try {
			val = in.readLong();
			return this;
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public Long getUnderlyingValue() {
		return isNull() ? null : Long.valueOf(val);
	}

	@Override
	public boolean isNull() {
		return dataType == DataType.NULL_INT;
	}

	@Override
	public int compareTo(DataVal dv) {
		if (!(dv instanceof IntVal)) {
			// -2 flags a value of another class; otherwise nulls sort first: null against 5 gives
			// -1, 5 against null gives 1, and two nulls give 0.
			return -2;
		}
		IntVal o = (IntVal) dv;
		if (o.isNull()) {
			return isNull() ? 0 : 1;
		}
		if (isNull()) {
			return -1;
		}
		return Long.compare(val, o.val);
	}

	@Override
	public int hashCode() {
		return 31 * dataType.toInt() + Long.hashCode(val);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntVal)) {
			return false;
		}
		IntVal other = (IntVal) obj;
		// INT_NULL also holds 0, so the dataType check is what keeps it unequal to new IntVal(0).
		return dataType == other.dataType && val == other.val;
	}

	@Override
	public String toString() {
		return isNull() ? "NULL" : Long.toString(val);
	}
}
