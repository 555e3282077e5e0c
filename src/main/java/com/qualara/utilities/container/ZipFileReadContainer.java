package com.qualara.utilities.container;

import com.qualara.utilities.container.Entry.ReadEntry;
import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.container.exceptions.ContainerException.Reason;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a container from a zip file, as {@link ZipFileWriteContainer} writes it. The ".meta"
 * entry gives the container's metadata and is not listed among the entries; metadata given at
 * construction is merged over it. Entry data is read from the file while the container is open.
 */
public class ZipFileReadContainer implements Closeable {
	private final String fileLocation;
	private final ContainerMetaData extraMetaData;
	private ContainerMetaData metaData;
	private ZipFile zipFile;
	private final Map<String, ZipEntry> entries = new LinkedHashMap<String, ZipEntry>();

	public ZipFileReadContainer(String location) {
		this(location, null);
	}

	public ZipFileReadContainer(String location, ContainerMetaData extraMetaData) {
		this.fileLocation = location;
		this.extraMetaData = extraMetaData;
		this.metaData = extraMetaData;
	}

	public void open() {
		try {
			IOUtils.close(zipFile);
			zipFile = new ZipFile(fileLocation);
			entries.clear();
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry z = e.nextElement();
				entries.put(z.getName(), z);
			}
			ZipEntry meta = entries.remove(".meta");
			if (meta != null) {
				ContainerMetaData read = new ContainerMetaData();
				read.fromBinary(new DataInputStream(zipFile.getInputStream(meta)));
				metaData = (extraMetaData == null) ? read : new ContainerMetaData(read, extraMetaData);
			}
		} catch (IOException e) {
			throw new ContainerException(Reason.CANNOT_OPEN_CONTAINER, e);
		}
	}

	@Override
	public void close() {
		IOUtils.close(zipFile);
		zipFile = null;
	}

	/**
	 * @return the entry of the key, or null when there is none
	 */
	public ReadEntry getContainerEntry(String key) {
		final ZipEntry zipEntry = entries.get(key);
		if (zipEntry == null) {
			return null;
		}
		ContainerMetaData attrs = new ContainerMetaData();
		if (zipEntry.getExtra() != null) {
			attrs.fromBinary(new DataInputStream(new ByteArrayInputStream(zipEntry.getExtra())));
		}
		return new ReadEntry(zipEntry.getName(), attrs) {
			@Override
			public InputStream getData() {
				try {
					return zipFile.getInputStream(zipEntry);
				} catch (IOException e) {
					throw new ContainerException(Reason.CANNOT_READ_ENTRY, e);
				}
			}
		};
	}

	/**
	 * @return the first entry whose "mime-type" attribute is the given one, or null
	 */
	public ReadEntry getContainerEntryByMimeType(String mimeType) {
		for (String key : entries.keySet()) {
			ReadEntry entry = getContainerEntry(key);
			if (mimeType.equals(entry.getMetaData().getAttribute("mime-type"))) {
				return entry;
			}
		}
		return null;
	}

	public Set<String> getEntriesSet() {
		return entries.keySet();
	}

	public ContainerMetaData getContainerMetaData() {
		return metaData;
	}

	public String getName() {
		return (metaData == null) ? null : metaData.getAttribute("name");
	}

	public String getFileLocation() {
		return fileLocation;
	}
}
