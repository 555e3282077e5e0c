/*
 * Writes a zip container with two entries and container-level metadata, then reads it back three
 * ways: as a file, as a stream, and as a file with metadata supplied by the reader. The write
 * interleaves the streams of the two entries. The reads check entry order, the container name,
 * lookups by name and by mime type, and failure on a missing file.
 */
package com.qualara.utilities.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipContainerTest {

	@TempDir
	Path dir;

	/**
	 * Container and entry metadata each carry a single mime-type attribute.
	 */
	private static ContainerMetaData mime(String type) {
		return new ContainerMetaData(new Tuple2<String, String>("mime-type", type));
	}

	private String write() throws Exception {
		String location = dir.resolve("c").toString();
		// "PMML" is the container name each reader must report, and this metadata is what a reader
		// given no metadata of its own returns.
		ZipFileWriteContainer w = new ZipFileWriteContainer("PMML", location, mime("application/json"));
		w.open();
		OutputStream a = w.createContainerEntry(new Entry("a.json", mime("application/json")));
		a.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
		// b is created before a's stream is closed: closing a afterwards must not end b
		OutputStream b = w.createContainerEntry(new Entry("b.xml", mime("application/vnd.spss.pmml+xml")));
		a.close();
		b.write("<PMML/>".getBytes(StandardCharsets.UTF_8));
		b.close();
		w.close();
		return location;
	}

	@Test
	public void fileContainerReadsBackWhatWasWritten() throws Exception {
		ZipFileReadContainer r = new ZipFileReadContainer(write());
		r.open();
		// Entries keep the order in which they were written.
		assertEquals(Arrays.asList("a.json", "b.xml"), Arrays.asList(r.getEntriesSet().toArray()));
		assertEquals("PMML", r.getName());
		assertEquals("application/json", r.getContainerMetaData().getAttribute("mime-type"));
		Entry.ReadEntry b = r.getContainerEntryByMimeType("application/vnd.spss.pmml+xml");
		assertEquals("b.xml", b.getName());
		assertEquals("<PMML/>", IOUtils.stringify(b.getData()));
		assertEquals("{\"a\":1}", IOUtils.stringify(r.getContainerEntry("a.json").getData()));
		// An unknown entry name gives null rather than an exception.
		assertNull(r.getContainerEntry("missing"));
		r.close();
	}

	@Test
	public void streamContainerReadsTheWrittenFile() throws Exception {
		// The stream reader gets the file through a 64 KiB buffer (1 << 16 bytes) and must find
		// the same name and entries as the file reader.
		ZipContainerStream s = new ZipContainerStream(new BufferedInputStream(new FileInputStream(write()), 1 << 16));
		s.open();
		assertEquals("PMML", s.getName());
		assertEquals(2, s.getEntriesSet().size());
		assertEquals("b.xml", s.getContainerEntryByMimeType("application/vnd.spss.pmml+xml").getName());
		assertEquals("{\"a\":1}", IOUtils.stringify(s.getContainerEntry("a.json").getData()));
		s.close();
	}

	@Test
	public void metadataGivenToTheReaderWinsOverTheStoredOne() throws Exception {
		// The metadata passed to the constructor replaces the stored metadata, while the name
		// still comes from the file.
		ZipFileReadContainer r = new ZipFileReadContainer(write(), mime("text/plain"));
		r.open();
		assertEquals("text/plain", r.getContainerMetaData().getAttribute("mime-type"));
		assertEquals("PMML", r.getName());
		r.close();
	}

	@Test
	public void missingFileFailsToOpen() {
		ZipFileReadContainer r = new ZipFileReadContainer(new File(dir.toFile(), "none").getPath());
		// The constructor accepts a missing path; the failure only comes on open, as
		// ContainerException.
		assertThrows(ContainerException.class, r::open);
	}
}
