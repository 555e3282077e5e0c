package com.qualara.utilities.format;

/**
 * Writes the object's state to a target of the given format, e.g. an XMLStreamWriter.
 */
public interface FormatWriter<T> {
	void write(T writer);
}
