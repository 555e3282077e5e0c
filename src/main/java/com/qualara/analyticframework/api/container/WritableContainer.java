package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.io.OutputStream;

/**
 * A container to which entries are written between open and close.
 */
public interface WritableContainer extends Closeable {

	void open();

	/**
	 * @return the stream to which the entry's content is written
	 */
	OutputStream createEntry(ContainerEntry entry);

	@Override
	void close();

	boolean isOpen();

	String getName();

	/**
	 * @return a container that reads what was written
	 */
	ReadableContainer asReadableContainer();
}
