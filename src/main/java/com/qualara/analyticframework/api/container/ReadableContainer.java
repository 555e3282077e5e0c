package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.util.Set;

/**
 * A container whose entries can be read once it is opened.
 */
public interface ReadableContainer extends Closeable {

	void open();

	void close();

	String getName();

	MetaData getMetaData();

	/**
	 * @return the entry of that name, or null when there is none
	 */
	ContainerReadEntry getEntry(String key);

	/**
	 * @return the first entry whose "mime-type" attribute is the given one, or null
	 */
	ContainerReadEntry getEntryByMimeType(String mimeType);

	Set<String> getEntriesSet();
}
