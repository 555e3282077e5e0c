package com.qualara.utilities.container;

import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.container.exceptions.ContainerException.Reason;
import com.qualara.utilities.functional.Tuple2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a container as a zip file. The container's metadata, with its name as the "name"
 * attribute, is the ".meta" entry; each entry's metadata is the extra data of its zip entry.
 * Entries are written one at a time: creating an entry ends the one before.
 */
public class ZipFileWriteContainer implements Closeable {
	private final String name;
	private final String fileLocation;
	private final ContainerMetaData metaData;
	private ZipOutputStream zip;
	private ZipEntry current;

	public ZipFileWriteContainer(String name, String location, ContainerMetaData metaData) {
		this.name = name;
		this.fileLocation = location;
		this.metaData = new ContainerMetaData(metaData, new ContainerMetaData(new Tuple2<String, String>("name", name)));
	}

	public void open() {
		try {
			zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileLocation)));
			zip.putNextEntry(new ZipEntry(".meta"));
			metaData.toBinary(new DataOutputStream(zip));
			zip.closeEntry();
		} catch (IOException e) {
			throw new ContainerException(Reason.CANNOT_OPEN_CONTAINER, e);
		}
	}

	/**
	 * @return the stream to write the entry's data to; closing it ends the entry, not the container
	 */
	public OutputStream createContainerEntry(Entry entry) {
		try {
			final ZipEntry zipEntry = new ZipEntry(entry.getName());
			if (entry.getMetaData() != null) {
				ByteArrayOutputStream extra = new ByteArrayOutputStream();
				entry.getMetaData().toBinary(new DataOutputStream(extra));
				zipEntry.setExtra(extra.toByteArray());
			}
			zip.putNextEntry(zipEntry);
			current = zipEntry;
			return new FilterOutputStream(zip) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					// An entry that a later one already ended is left alone.
					if (current == zipEntry) {
						zip.closeEntry();
						current = null;
					}
				}
			};
		} catch (IOException e) {
			throw new ContainerException(Reason.CANNOT_WRITE_ENTRY, e);
		}
	}

	@Override
	public void close() {
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException e) {
			throw new ContainerException(Reason.CANNOT_CLOSE_CONTAINER, e);
		} finally {
			zip = null;
		}
	}

	public boolean isOpen() {
		return zip != null;
	}

	/**
	 * @return a reader of the written file, knowing the container's metadata before it is opened
	 */
	public ZipFileReadContainer asReadable() {
		return new ZipFileReadContainer(fileLocation, metaData);
	}

	public String getName() {
		return name;
	}

	public String getFileLocation() {
		return fileLocation;
	}
}
