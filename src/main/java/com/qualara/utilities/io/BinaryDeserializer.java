package com.qualara.utilities.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary reader over any DataInput: values are read in the DataInputStream format. No byte is read
 * ahead, so the source can go on being read after this reader.
 */
public class BinaryDeserializer extends DataInputStream {

	public BinaryDeserializer(final DataInput in) {
		super(new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					return in.readUnsignedByte();
				} catch (EOFException e) {
					return -1;
				}
			}
		});
	}
}
