package com.qualara.utilities.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary writer over any DataOutput: values are written in the DataOutputStream format.
 */
public class BinarySerializer extends DataOutputStream {

	public BinarySerializer(final DataOutput out) {
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
		});
	}
}
