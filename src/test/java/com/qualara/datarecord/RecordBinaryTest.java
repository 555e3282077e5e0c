/*
 * Writes records of typed values into memory with RecordBinary.write, reads them back with
 * RecordBinary.read, and checks that each value keeps its data type, its class and its value.
 * Every value type is paired with its typed null, lists are nested, and opaque bytes must come
 * back byte for byte. The tests also fix the failures for a Java null and for a cut-off stream,
 * and the ordering rules of compareTo.
 */
package com.qualara.datarecord;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.datarecord.DataVal.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecordBinaryTest {

	/**
	 * Builds the record from the list, writes it through a DataOutputStream to a byte buffer, and
	 * reads a new record from those bytes.
	 */
	private static Record roundTrip(List<DataVal> vals) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		RecordBinary.write(new RecordUtils.ListValsRecord(vals), new DataOutputStream(buf));
		return RecordBinary.read(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
	}

	@Test
	void recordKeepsStorageAndMissingValues() {
		// A list of lists whose inner list is REAL and holds a null element; it sits at index 14
		// of vals below.
		ListVal nested = new ListVal(DataType.LIST, Arrays.<DataVal>asList(
				new ListVal(DataType.REAL, Arrays.<DataVal>asList(new RealVal(1.5), RealVal.makeNull()))));
		// Each value is followed by the typed null of the same class, so even indexes hold values
		// and odd ones nulls, except for the nested list at 14 and the opaque null at 15.
		List<DataVal> vals = Arrays.<DataVal>asList(
				new IntVal(-42), IntVal.makeNull(),
				new RealVal(2.25), RealVal.makeNull(),
				new StringVal("h\u00e9llo, w\u00f6rld"), StringVal.makeNull(),
				new DateVal(19000), DateVal.makeNull(),
				new TimeVal(3600.5), TimeVal.makeNull(),
				new TimestampVal(1.6e9), TimestampVal.makeNull(),
				new ListVal(DataType.INT, Arrays.<DataVal>asList(new IntVal(1), IntVal.makeNull())), ListVal.makeNull(),
				nested, OpaqueVal.makeNull());

		Record back = roundTrip(vals);

		assertEquals(new RecordUtils.ListValsRecord(vals).getNumFields(), back.getNumFields());
		for (int i = 0; i < vals.size(); i++) {
			assertEquals(vals.get(i).getDataType(), back.getField(i).getDataType(), "field " + i);
			assertEquals(vals.get(i), back.getField(i), "field " + i);
			// Checking the class as well as equality catches a null that is read back as the wrong
			// typed null.
			assertEquals(vals.get(i).getClass(), back.getField(i).getClass(), "field " + i);
		}
		assertTrue(back.getField(1).isNull());
		// A date is held as a double, so DateVal(19000) reads back with the underlying value
		// 19000.0.
		assertEquals(Double.valueOf(19000), back.getField(6).getUnderlyingValue());
		// The primitive type of the nested list is that of its innermost list, REAL, not LIST.
		assertEquals(DataType.REAL, ((ListVal) back.getField(14)).getPrimitiveType());
	}

	@Test
	void opaqueBytesSurvive() {
		// 1300 bytes whose values cycle through 0 to 255 because of the cast.
		byte[] bytes = new byte[1300];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Record back = roundTrip(Arrays.<DataVal>asList(new OpaqueVal(ByteBuffer.wrap(bytes)), new IntVal(7)));
		assertArrayEquals(bytes, ((OpaqueVal) back.getField(0)).getVal().array());
		// The integer after the opaque value only reads back correctly if the reader took exactly
		// the opaque length.
		assertEquals(new IntVal(7), back.getField(1));
	}

	@Test
	void javaNullIsRefused() {
		assertThrows(RecordException.class, () -> roundTrip(Arrays.<DataVal>asList(new IntVal(1), null)));
	}

	@Test
	void truncatedStreamFails() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		RecordBinary.write(new RecordUtils.ListValsRecord(Arrays.<DataVal>asList(new StringVal("abcdef"))), new DataOutputStream(buf));
		// Dropping the last two bytes cuts the string short, and reading must raise
		// RecordException rather than return a partial record.
		byte[] cut = Arrays.copyOf(buf.toByteArray(), buf.size() - 2);
		assertThrows(RecordException.class, () -> RecordBinary.read(new DataInputStream(new ByteArrayInputStream(cut))));
	}

	@Test
	void nullsOrderBeforeValuesAndOnlySameTypesCompare() {
		// A null sorts before every value, even Long.MIN_VALUE, and two nulls compare equal.
		assertTrue(IntVal.makeNull().compareTo(new IntVal(Long.MIN_VALUE)) < 0);
		assertTrue(new StringVal("b").compareTo(new StringVal("a")) > 0);
		assertEquals(0, RealVal.makeNull().compareTo(RealVal.makeNull()));
		// Values of different types, or a Java null, give -2 rather than an order.
		assertEquals(-2, new RealVal(1).compareTo(new DateVal(1)));
		assertEquals(-2, new IntVal(1).compareTo(null));
		// makeNull returns one shared instance per type.
		assertSame(DateVal.makeNull(), DateVal.makeNull());
	}
}
