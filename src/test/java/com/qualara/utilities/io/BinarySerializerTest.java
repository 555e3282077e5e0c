/*
 * Checks that BinarySerializer and BinaryDeserializer, wrapping Data streams, use only their own
 * bytes: a long written to the raw output after them must still be readable from the raw input,
 * and after that the stream is empty.
 */
package com.qualara.utilities.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

public class BinarySerializerTest {

	@Test
	public void deserializerReadsNoFurtherThanItsValues() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		BinarySerializer ser = new BinarySerializer(out);
		ser.writeInt(7);
		ser.writeUTF("x");
		// Flushing first keeps the serializer's bytes ahead of the raw long.
		ser.flush();
		out.writeLong(42L);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		BinaryDeserializer deser = new BinaryDeserializer(in);
		assertEquals(7, deser.readInt());
		assertEquals("x", deser.readUTF());
		assertEquals(42L, in.readLong());
		assertEquals(-1, deser.read());
	}
}
