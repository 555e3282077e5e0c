/*
 * Reads a zip archive from a markable stream into memory and serves its entries with per-entry
 * metadata. The constructor marks the stream. open resets to that mark, loads each entry's header
 * and bytes into two maps in archive order, and reads container metadata from a .meta entry.
 * Lookups then work from the maps without touching the stream again. asInputStream hands back the
 * same stream, rewound.
 */
package com.qualara.utilities.container;

import com.qualara.utilities.container.Entry.ReadEntry;
import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ZipContainerStream implements Closeable, Serializable {

	private static final long serialVersionUID = -2686310125980749746L;

	private static final Logger log = Logger.getLogger(ZipContainerStream.class);
	
	/**
	 * Set from the name attribute of the .meta entry, and stays null when there is none; it is the
	 * only field that is serialized.
	 */
	private String name;
	
	protected transient InputStream inputStream;
	private transient Map<String, ZipEntry> entries = new LinkedHashMap<String, ZipEntry>();
	private transient Map<String, byte[]> entriesData = new LinkedHashMap<String, byte[]>();
	private transient ContainerMetaData metaData;
	private transient ContainerMetaData extraMetaData;

	public ZipContainerStream(InputStream in) {
		this.inputStream = in;
		// The stream must support mark and reset; the mark lets open and asInputStream rewind to
		// the start any number of times.
		inputStream.mark(Integer.MAX_VALUE);
	}

	@Override
	public void close() {
		IOUtils.close(inputStream);
		metaData = null;
		entries.clear();
		entriesData.clear();
	}

	public void open() {
		try {
			inputStream.reset();
			ZipInputStream zin = new ZipInputStream(inputStream);
			entries.clear();
			entriesData.clear();
			ZipEntry z = null;
			while((z = zin.getNextEntry()) != null) {
				entries.put(z.getName(), z);
				// An entry whose name was already seen replaces the earlier one in both maps.
				byte[] b = IOUtils.toRawBytes(zin, false);
				entriesData.put(z.getName(), b);
			}
			readMetaData();
			// Removed only after readMetaData, because that method finds .meta through the entries
			// map. Its bytes stay in the data map, but it no longer appears in getEntriesSet.
			entries.remove(".meta");
		} catch (Exception e) {
			log.error("Fail opening zip container: " + name, e);
			throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, e);
		}
		
		log.debug("Zip Container stream with " + entries.size() + " entries");
	}

	public String getName() {
		return name;
	}
	
	public ContainerMetaData getMetaData () {
		return metaData;
	}
	
	public ReadEntry getContainerEntry (final String key) {
		try {
			final ZipEntry zipEntry = entries.get(key);
			if (zipEntry == null) {
				return null;
			}
			ContainerMetaData attrs = new ContainerMetaData();
			if (zipEntry.getExtra() != null) {
				attrs.fromBinary(new DataInputStream( new ByteArrayInputStream(zipEntry.getExtra())));
			}
			// Subclasses may override supplementMetaData to add attributes; the base version
			// returns them unchanged.
			attrs = supplementMetaData(key, attrs);

			return new ReadEntry(zipEntry.getName(), attrs) {

				@Override
				public InputStream getData() {
					// Each call gives a fresh stream over the stored bytes, so an entry can be
					// read many times.
					return new ByteArrayInputStream(entriesData.get(key));
				}
				
			};
		} catch (Exception e) {
			throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY, e);
		}
	}

	protected ContainerMetaData supplementMetaData(String entryName, ContainerMetaData attrs) {
		return attrs;
	}

	public ReadEntry getContainerEntryByMimeType(String mimeType) {
		// Scans in archive order and returns the first entry whose mime-type attribute matches
		// exactly.
		for (String k : getEntriesSet()) {
			ReadEntry c = getContainerEntry(k);
			ContainerMetaData metaData = c.getMetaData();
			String mt = metaData.getAttribute("mime-type");
			if (mt != null && mt.equals(mimeType)) {
				return c;
			}
		}
		return null;
	}

	public Set<String> getEntriesSet() {
		return entries.keySet();
	}
	
	public InputStream asInputStream() {
		try {
			inputStream.reset();
		} catch (IOException ioEx) {
			throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, ioEx);
		}
		// The same stream is used by open, so reading it moves the position, which the next reset
		// undoes.
		return inputStream;
	}
	
	private void readMetaData() {
		ReadEntry meta = getContainerEntry(".meta");
			
		if (meta != null) {
			ContainerMetaData readMetaData = new ContainerMetaData();
			readMetaData.fromBinary(new DataInputStream(meta.getData()));
			// Combines the parsed .meta attributes with extraMetaData, using an empty set when
			// extraMetaData is null.
			metaData = new ContainerMetaData(readMetaData, (extraMetaData == null) ? new ContainerMetaData() : extraMetaData);
			name = metaData.getAttribute("name");
		}
		
	}
	
}
