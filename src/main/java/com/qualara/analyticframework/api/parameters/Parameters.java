package com.qualara.analyticframework.api.parameters;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The parameters of a component or director, by name and in the order they were given. In XML, a
 * "parameters" element around one "param" element each (see {@link Parameter}).
 */
public class Parameters implements Iterable<Parameter>, FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	protected Map<String, Parameter> params = new LinkedHashMap<String, Parameter>();

	public Parameters() {
	}

	public Parameters(Parameter... params) {
		this(Arrays.asList(params));
	}

	public Parameters(Iterable<? extends Parameter> params) {
		for (Parameter p : params) {
			setParameter(p);
		}
	}

	/**
	 * @return the parameter of that name, or null
	 */
	public Parameter getParameter(String name) {
		return params.get(name);
	}

	/**
	 * @return the value of the named parameter cast to the given kind, or null when there is no such
	 *         parameter
	 */
	public <T extends ParamValue> T getValueOf(String name, Class<T> cls) {
		Parameter p = params.get(name);
		return p == null ? null : p.getValueAs(cls);
	}

	/**
	 * Adds the parameter, replacing the one of the same name.
	 */
	public void setParameter(Parameter parameter) {
		params.put(parameter.getName(), parameter);
	}

	/**
	 * @return the parameter removed, or null when there was none of that name
	 */
	public Parameter removeParameter(String name) {
		return params.remove(name);
	}

	public int size() {
		return params.size();
	}

	@Override
	public Iterator<Parameter> iterator() {
		return params.values().iterator();
	}

	@Override
	public void write(XMLStreamWriter writer) {
		try {
			writer.writeStartElement("parameters");
			for (Parameter p : params.values()) {
				p.write(writer);
			}
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E, "parameters"), e);
		}
	}

	/**
	 * Reads the parameters from the reader standing on the "parameters" start element, and leaves it
	 * on the matching end element.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		try {
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				setParameter(Parameter.read(reader));
			}
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0103E, "parameters"), e);
		}
	}

	@Override
	public int hashCode() {
		return params.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Parameters && params.equals(((Parameters) obj).params);
	}

	@Override
	public String toString() {
		return "Parameters " + params.values();
	}
}
