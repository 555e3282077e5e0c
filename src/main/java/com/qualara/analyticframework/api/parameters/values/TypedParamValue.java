/*
 * Shared base for the scalar values: holds one value, which may be null, with a fixed type, and
 * writes it as an element named by that type. A null value still has a type, so it is written with
 * null="true", and readValue restores it as null instead of parsing empty text.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A single value of type T, written in XML as an element named after its type with the value as
 * text; a null value is written with the attribute null="true".
 */
public abstract class TypedParamValue<T> implements ParamValue {

	protected T value;

	private final ParamType type;

	protected TypedParamValue(T value, ParamType type) {
		this.value = value;
		this.type = type;
	}

	public T getValue() {
		return value;
	}

	@Override
	public T getRawValue() {
		return value;
	}

	@Override
	public ParamType getType() {
		return type;
	}

	@Override
	public boolean hasValue() {
		return value != null;
	}

	@Override
	public void write(XMLStreamWriter writer) {
		try {
			writer.writeStartElement(type.getName());
			if (value == null) {
				writer.writeAttribute("null", "true");
			} else {
				// The value's toString forms the text; Double 1e10 is written "1.0E10", which
				// Double.valueOf reads back.
				writer.writeCharacters(value.toString());
			}
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E, type.getName()), e);
		}
	}

	@Override
	public int hashCode() {
		// Uses only the value, which stays consistent with equals.
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class matching means values of different subclasses are never equal, even with
		// equal values.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Object other = ((TypedParamValue<?>) obj).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [value=" + value + "]";
	}
}
