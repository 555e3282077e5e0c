/*
 * Groups named parameters into one value, kept by name in insertion order. Raw value, hasValue and
 * XML output all walk the elements in that order and delegate to each element Parameter, so nested
 * structs and lists recurse through the same methods.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Named parameters grouped as one value, written in XML as a "struct" element around them.
 */
public class StructParamValue implements ParamValue, Iterable<Parameter> {

	protected Map<String, Parameter> elems = new LinkedHashMap<String, Parameter>();

	public StructParamValue(Parameter... elems) {
		this(Arrays.asList(elems));
	}

	public StructParamValue(Iterable<Parameter> elems) {
		for (Parameter p : elems) {
			// A repeated name replaces the earlier entry but keeps its first position, so (a=1,
			// b=2, a=3) gives a=3, b=2.
			this.elems.put(p.getName(), p);
		}
	}

	/**
	 * @return the element of that name, or null
	 */
	public Parameter get(String name) {
		return elems.get(name);
	}

	@Override
	public Iterator<Parameter> iterator() {
		return elems.values().iterator();
	}

	@Override
	public Map<String, Object> getRawValue() {
		Map<String, Object> raw = new LinkedHashMap<String, Object>();
		for (Parameter p : elems.values()) {
			// A parameter without a value maps to null rather than being left out; nested values
			// give nested maps and lists.
			raw.put(p.getName(), p.getValue() == null ? null : p.getValue().getRawValue());
		}
		return raw;
	}

	@Override
	public ParamType getType() {
		// Built fresh on each call and carries no element types, unlike the type of a list.
		return new ParamType("struct");
	}

	/**
	 * @return true when an element has a value
	 */
	@Override
	public boolean hasValue() {
		for (Parameter p : elems.values()) {
			// Parameter.hasValue is false for null values, so an empty struct, or one with only
			// empty elements, has no value.
			if (p.hasValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void write(XMLStreamWriter writer) {
		try {
			writer.writeStartElement("struct");
			for (Parameter p : elems.values()) {
				p.write(writer);
			}
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E, "struct"), e);
		}
	}

	@Override
	public int hashCode() {
		// Map equality ignores order, so structs with the same elements in a different order are
		// equal and hash alike.
		return elems.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StructParamValue && elems.equals(((StructParamValue) obj).elems);
	}

	@Override
	public String toString() {
		return "StructParamValue " + elems.values();
	}
}
