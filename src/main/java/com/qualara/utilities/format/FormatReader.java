package com.qualara.utilities.format;

/**
 * Reads the object's state from a source of the given format, e.g. an XMLStreamReader.
 */
public interface FormatReader<T> {
	void read(T reader);
}
