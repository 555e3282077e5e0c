/*
 * Test doubles for feeding PMML to code that reads containers. of makes a channel named "pmml"
 * over a fixed array of containers. xml wraps a text as the single entry "PMML.xml" of a
 * container, findable by its key or by the PMML mime type.
 */
package com.qualara.ac.association;

import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Test helper: a channel of PMML containers, and a container of one PMML entry made of a text.
 */
public class PmmlChannel {

	/**
	 * Each call to getContainerIterator starts a new iterator over the same array, so the channel
	 * can be read more than once. The progress is always reported as 0.
	 */
	public static ContainerChannel of(final ReadableContainer... containers) {
		return new ContainerChannel() {
			public String getName() {
				return "pmml";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Arrays.asList(containers).iterator();
				return new ContainerIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/**
	 * getData builds a new UTF-8 stream on every call, so the entry can be read repeatedly.
	 */
	public static ReadableContainer xml(final String text) {
		final ContainerReadEntry entry = new ContainerReadEntry("PMML.xml", new MetaData()) {
			public InputStream getData() {
				return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			}
		};
		// open and close do nothing, and getMetaData hands out a new empty MetaData on each call.
		return new ReadableContainer() {
			public void open() {
			}

			public void close() {
			}

			public String getName() {
				return "PMML";
			}

			public MetaData getMetaData() {
				return new MetaData();
			}

			public ContainerReadEntry getEntry(String key) {
				// Only the exact key "PMML.xml" finds the entry; any other key, including null,
				// gives null.
				return "PMML.xml".equals(key) ? entry : null;
			}

			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				// Only the PMML XML mime type finds the entry; other types give null.
				return MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType) ? entry : null;
			}

			public Set<String> getEntriesSet() {
				return Collections.singleton("PMML.xml");
			}
		};
	}
}
