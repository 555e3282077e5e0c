package com.qualara.utilities.container;

import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.RuntimeIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes of a container or of one of its entries, such as "name" or "mime-type".
 * <p>
 * The binary form is laid out as a zip extra field, so that it can be stored as the extra data
 * of a zip entry: a 2-byte tag and the 2-byte length of the data, both little-endian, then the
 * data: the number of attributes and each name and value as modified UTF-8. Reading skips blocks
 * of other tags.
 */
public class ContainerMetaData {
	private static final int TAG = 0x4d44;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public ContainerMetaData() {
	}

	public ContainerMetaData(ContainerMetaData meta) {
		attributes.putAll(meta.attributes);
	}

	public ContainerMetaData(Tuple2<String, String> attribute) {
		attributes.put(attribute._1(), attribute._2());
	}

	public ContainerMetaData(Map<String, String> attrs) {
		attributes.putAll(attrs);
	}

	/**
	 * Merges the attributes; a later one wins over an earlier one of the same name.
	 */
	public ContainerMetaData(ContainerMetaData... metaData) {
		for (ContainerMetaData meta : metaData) {
			attributes.putAll(meta.attributes);
		}
	}

	/**
	 * @return the attribute's value, or null
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void toBinary(DataOutputStream dos) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(data);
			out.writeInt(attributes.size());
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue());
			}
			if (data.size() > 0xffff) {
				throw new IOException("Metadata longer than 65535 bytes");
			}
			dos.writeShort(Short.reverseBytes((short) TAG));
			dos.writeShort(Short.reverseBytes((short) data.size()));
			data.writeTo(dos);
			dos.flush();
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Adds the attributes read from the stream, to its end.
	 */
	public void fromBinary(DataInputStream din) {
		try {
			int low;
			while ((low = din.read()) != -1) {
				int tag = low | (din.readUnsignedByte() << 8);
				byte[] data = new byte[Short.reverseBytes(din.readShort()) & 0xffff];
				din.readFully(data);
				if (tag == TAG) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					for (int n = in.readInt(); n > 0; n--) {
						attributes.put(in.readUTF(), in.readUTF());
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
