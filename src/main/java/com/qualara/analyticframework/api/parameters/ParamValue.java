/*
 * Common contract of parameter values: the raw Java value, the type, whether a value is held, and
 * XML writing.
 */
package com.qualara.analyticframework.api.parameters;

import com.qualara.utilities.format.FormatWriter;

import javax.xml.stream.XMLStreamWriter;

/**
 * The value of a parameter.
 */
public interface ParamValue extends FormatWriter<XMLStreamWriter> {

	Object getRawValue();

	ParamType getType();

	boolean hasValue();
}
