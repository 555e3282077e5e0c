package com.qualara.datarecord;

import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opaque field value holding raw bytes. The buffer's capacity, not its position or limit, defines
 * the content length on write.
 */
public class OpaqueVal extends DataVal {
	private ByteBuffer buffer;
	/**
	 * Shared null instance: its buffer stays null and its type is NULL_OPAQUE, so write emits
	 * nothing for it.
	 */
	private static OpaqueVal OPAQUE_NULL = new OpaqueVal() {{ dataType = DataType.NULL_OPAQUE; }};

	/**
	 * Constructor for empty opaque value
	 */
	public OpaqueVal() {
		super(DataType.OPAQUE);
	}

	/**
	 * Constructor from already build byte buffer
	 * 
	 * @param byteBuffer
	 */
	public OpaqueVal(ByteBuffer byteBuffer) {
		super(DataType.OPAQUE);
		this.buffer = byteBuffer;
	}

	/**
	 * Constructor reading the whole content of a stream
	 * 
	 * @param inStream
	 * @throws IOException
	 */
	public OpaqueVal(InputStream inStream) throws IOException {
		super(DataType.OPAQUE);

		List<Tuple2<byte[], Integer>> bufs = new ArrayList<Tuple2<byte[], Integer>>();
		// Chunks are kept until the total is known, so each read gets a new 512-byte array;
		// reusing one would overwrite chunks already stored.
		int size = -1;
		int totalSize = 0;

		byte[] buf = new byte[512];

		// Only -1 ends the loop; zero-length reads are skipped. Example: reads of 512, 512 and 176
		// bytes give totalSize 1200.
		while ((size = inStream.read(buf)) > -1) {
			if (size > 0) {
				bufs.add(new Tuple2<byte[], Integer>(buf, size));
				buf = new byte[512];
				totalSize += size;
			}
		}

		// Sized exactly to the content so capacity equals length; an empty stream gives capacity
		// 0.
		this.buffer = ByteBuffer.allocate(totalSize);

		for (Tuple2<byte[], Integer> b : bufs) {
			this.buffer.put(b._1(), 0, b._2());
		}
		// Position is totalSize after the puts; rewind so readers start at byte 0.
		this.buffer.rewind();
	}

	/**
	 * Get the null opaque value
	 * 
	 * @return
	 */
	public static OpaqueVal makeNull() {
		return OPAQUE_NULL;
	}

	/**
	 * Reads the byte buffer out of a stream
	 */
	@Override
	public OpaqueVal read(DataInput in) {
		try {
			int len = in.readInt();
			// Rejected before any allocation; a length of 0 skips the loop and yields an empty
			// buffer.
			if (len < 0) {
				throw new IOException("Invalid opaque value length: " + len);
			}
			// grow the buffer as the data arrives instead of trusting the announced length up front
			byte[] buf = new byte[Math.min(len, 512)];
			int read = 0;
			while (read < len) {
				if (read == buf.length) {
					// Doubles but never past len, so the final array is exactly len long. Example
					// len 2000: 512, 1024, 2000. The long math keeps the doubling from overflowing
					// int.
					buf = Arrays.copyOf(buf, (int) Math.min((long) len, 2L * buf.length));
				}
				int chunk = buf.length - read;
				// Fills the rest of the current array; a stream ending early throws, wrapped below
				// as RecordException.
				in.readFully(buf, read, chunk);
				read += chunk;
			}
			ByteBuffer bb = ByteBuffer.wrap(buf);
			this.buffer = bb;
			return this;
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	/**
	 * Writes the byte buffer to a stream
	 */
	@Override
	public void write(DataOutput out) {
		try {
			// Null opaque values write no payload, matching the reader, which reads none for
			// NULL_OPAQUE.
			if (dataType == DataType.OPAQUE) {
				// reset the buffer to cover its full capacity
				buffer.position(0);
				buffer.limit(buffer.capacity());
				// first write the buffer size
				out.writeInt(buffer.capacity());
				if (buffer.hasArray()) { // speedup, if we can get the array out
					out.write(buffer.array(), buffer.arrayOffset(), buffer.capacity());
				} else { // fallback, iterate over the buffer and write byte by byte
					while (buffer.hasRemaining()) {
						out.write(buffer.get());
					}
				}
				// Leaves the buffer at position 0 for later callers.
				buffer.rewind();
			}
		} catch (IOException e) {
			throw new RecordException(e);
		}
	}

	/**
	 * Get the value
	 * 
	 * @return
	 */
	public ByteBuffer getVal() {
		return buffer;
	}
	
	/**
	 * Try to get the bytebuffers backend byte array and generate a {@link ByteArrayInputStream} out of it
	 * 
	 * @return
	 */
	public InputStream asInputStream() {
		if (buffer.hasArray()) {
			return new ByteArrayInputStream(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		}
		throw new UnsupportedOperationException("Current buffer has no and backend array");
	}

	/* (non-Javadoc)
	 * @see com.qualara.datarecord.DataVal#getUnderlyingValue()
	 */
	@Override
	public ByteBuffer getUnderlyingValue() {
		return buffer;
	}

	/* (non-Javadoc)
	 * @see com.qualara.datarecord.DataVal#isNull()
	 */
	@Override
	public boolean isNull() {
		return dataType == DataType.NULL_OPAQUE;
	}

	/**
	 * Opaque values have no ordering; any comparison throws.
	 */
	@Override
	public int compareTo(DataVal o) {
		throw new UnsupportedOperationException();
	}
}
