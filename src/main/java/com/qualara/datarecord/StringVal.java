/*
 * Wraps a String as a STRING value, with a shared NULL_STRING instance for missing values. write
 * puts out a 4-byte length followed by the UTF-8 bytes, read reverses this, and both rethrow I/O
 * errors as RecordException.
 */
package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * String value, written as its UTF-8 byte count followed by the bytes. The null value writes no
 * payload.
 */
public class StringVal extends DataVal {

	private static final StringVal STRING_NULL = new StringVal(DataType.NULL_STRING);

	private String val;

	public StringVal() {
		super(DataType.STRING);
	}

	public StringVal(String val) {
		super(DataType.STRING);
		this.val = val;
	}

	private StringVal(DataType dataType) {
		super(dataType);
	}

	public static StringVal makeNull() {
		return STRING_NULL;
	}

	public String getVal() {
		return val;
	}

	@Override
	public void write(DataOutput out) {
		try {
			if (!isNull()) {
				byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
				// The length counts UTF-8 bytes, not chars: "é" is one char but writes length 2
				// and two bytes.
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public StringVal read(DataInput in) {
		try {
			int len = in.readInt();
			// A negative length, which write never produces, is rejected before the array is
			// allocated; a stream shorter than len makes readFully throw EOFException.
			if (len < 0) {
				throw new IOException("Invalid string value length: " + len);
			}
			byte[] bytes = new byte[len];
			in.readFully(bytes);
			val = new String(bytes, StandardCharsets.UTF_8);
			return this;
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	@Override
	public String getUnderlyingValue() {
		// The null instance has no text, so this returns null for it.
		return val;
	}

	@Override
	public boolean isNull() {
		return dataType == DataType.NULL_STRING;
	}

	@Override
	public int compareTo(DataVal dv) {
		if (!(dv instanceof StringVal)) {
			return -2;
		}
		StringVal o = (StringVal) dv;
		if (o.isNull()) {
			return isNull() ? 0 : 1;
		}
		if (isNull()) {
			return -1;
		}
		// String.compareTo orders by UTF-16 code units, so "B" sorts before "a".
		return val.compareTo(o.val);
	}

	@Override
	public int hashCode() {
		return 31 * dataType.toInt() + (val == null ? 0 : val.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StringVal)) {
			return false;
		}
		StringVal other = (StringVal) obj;
		return dataType == other.dataType && (val == null ? other.val == null : val.equals(other.val));
	}

	@Override
	public String toString() {
		return isNull() ? "NULL" : val;
	}
}
