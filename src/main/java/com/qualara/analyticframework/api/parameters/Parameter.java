/*
 * Pairs a name with a value and reads and writes it as a param element. The read methods call each
 * other recursively: readValue picks the kind of value from the element's local name, builds lists
 * and structs by looping over child start elements, and builds scalars from element text. Each
 * read step leaves the reader on the end tag of what it consumed, and the callers' nextTag loops
 * rely on that.
 */
package com.qualara.analyticframework.api.parameters;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named parameter value, itself a value so that it can stand in a list. In XML: {@code <param name="n">value</param>}, where the value is one
 * of {@code <int>}, {@code <real>}, {@code <string>}, {@code <boolean>}, {@code <list>} or
 * {@code <struct>}.
 */
public class Parameter implements ParamValue {

	protected String name;

	/**
	 * May be null; the param is then written empty, and its raw value and type are null.
	 */
	protected ParamValue value;

	public Parameter() {
	}

	public Parameter(String name, ParamValue value) {
		this.name = name;
		this.value = value;
	}

	public static Parameter makeStringParam(String name, String value) {
		return new Parameter(name, new StringParamValue(value));
	}

	/**
	 * The long is boxed to Long, so the IntParamValue(Long) constructor is chosen over the Integer
	 * one.
	 */
	public static Parameter makeIntParam(String name, long value) {
		return new Parameter(name, new IntParamValue(value));
	}

	public static Parameter makeRealParam(String name, double value) {
		return new Parameter(name, new RealParamValue(value));
	}

	public static Parameter makeBoolParam(String name, boolean value) {
		return new Parameter(name, new BoolParamValue(value));
	}

	public String getName() {
		return name;
	}

	public ParamValue getValue() {
		return value;
	}

	/**
	 * @return the value cast to the given kind of value
	 */
	public <T extends ParamValue> T getValueAs(Class<T> cls) {
		// A value of another kind throws ClassCastException; a null value comes back as null.
		return cls.cast(value);
	}

	/**
	 * @return the raw value of the value, or null when there is no value
	 */
	@Override
	public Object getRawValue() {
		return value == null ? null : value.getRawValue();
	}

	@Override
	public boolean hasValue() {
		// A present value that holds nothing, such as a typed null, also counts as no value.
		return value != null && value.hasValue();
	}

	/**
	 * @return the type of the value, or null when there is no value
	 */
	@Override
	public ParamType getType() {
		return value == null ? null : value.getType();
	}

	@Override
	public void write(XMLStreamWriter writer) {
		try {
			writer.writeStartElement("param");
			writer.writeAttribute("name", name);
			// An absent value gives an empty param element, which read turns back into a null
			// value.
			if (value != null) {
				value.write(writer);
			}
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E, "param"), e);
		}
	}

	/**
	 * Reads a parameter from the reader standing on its start element, and leaves the reader on its
	 * end element.
	 */
	public static Parameter read(XMLStreamReader reader) throws XMLStreamException {
		// The name attribute must be read now, while the reader is still on the start element.
		String name = reader.getAttributeValue(null, "name");
		if (name == null) {
			throw new AFException(new LocMsg(Messages.AEQAF0100E, "param", "name"));
		}
		ParamValue value = null;
		// nextTag skips whitespace; an END_ELEMENT here means an empty param with no value.
		if (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			value = readValue(reader);
			// Moves from the value's end tag to the param's own end tag.
			reader.nextTag();
		}
		return new Parameter(name, value);
	}

	private static ParamValue readValue(XMLStreamReader reader) throws XMLStreamException {
		String tag = reader.getLocalName();
		// A param can stand directly as a list element because Parameter is itself a ParamValue.
		if ("param".equals(tag)) {
			return read(reader);
		}
		if ("list".equals(tag)) {
			List<ParamValue> values = new ArrayList<ParamValue>();
			// Each pass reads one child; the loop stops on the list's end tag, and an empty list
			// gets a null element type.
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				values.add(readValue(reader));
			}
			return new ListParamValue(values);
		}
		if ("struct".equals(tag)) {
			List<Parameter> elems = new ArrayList<Parameter>();
			// Every child is read as a param, so a child without a name attribute fails with
			// AFException.
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				elems.add(read(reader));
			}
			return new StructParamValue(elems);
		}
		// Read before getElementText, because that call moves the reader onto the end tag, where
		// attributes are gone.
		boolean isNull = "true".equals(reader.getAttributeValue(null, "null"));
		String text = reader.getElementText();
		try {
			if ("string".equals(tag)) {
				return new StringParamValue(isNull ? null : text);
			} else if ("int".equals(tag)) {
				// The text is trimmed, so " 42 " gives 42L; "4.2" throws NumberFormatException,
				// which is reported as AFException 0101.
				return new IntParamValue(isNull ? null : Long.valueOf(text.trim()));
			} else if ("real".equals(tag)) {
				return new RealParamValue(isNull ? null : Double.valueOf(text.trim()));
			} else if ("boolean".equals(tag)) {
				// Boolean.valueOf never throws: "TRUE" gives true, and any other text, such as
				// "yes", gives false.
				return new BoolParamValue(isNull ? null : Boolean.valueOf(text.trim()));
			}
		} catch (NumberFormatException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0101E, tag, text), e);
		}
		// A tag that is none of the known kinds ends here.
		throw new AFException(new LocMsg(Messages.AEQAF0107E, "value", tag));
	}

	@Override
	public int hashCode() {
		return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof lets a subclass equal a Parameter whose name and value match.
		if (!(obj instanceof Parameter)) {
			return false;
		}
		Parameter other = (Parameter) obj;
		return (name == null ? other.name == null : name.equals(other.name))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		return "Parameter [name=" + name + ", value=" + value + "]";
	}
}
