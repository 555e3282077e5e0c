package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.types.ListParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An ordered list of values, written in XML as a "list" element around its elements.
 */
public class ListParamValue implements ParamValue, Iterable<ParamValue> {

	protected List<ParamValue> values = new ArrayList<ParamValue>();

	/** the type of the list, with the type of its first element */
	protected ListParamType listType;

	public ListParamValue() {
		listType = new ListParamType(null);
	}

	public ListParamValue(ParamValue... values) {
		this(Arrays.asList(values));
	}

	public ListParamValue(Iterable<ParamValue> values) {
		for (ParamValue v : values) {
			this.values.add(v);
		}
		listType = new ListParamType(this.values.isEmpty() || this.values.get(0) == null ? null
				: this.values.get(0).getType());
	}

	/**
	 * @param childIsList whether the elements are themselves lists, which the type tells even when
	 *        there are no elements
	 */
	public ListParamValue(boolean childIsList, ParamValue... values) {
		this(values);
		if (childIsList && this.values.isEmpty()) {
			listType = new ListParamType(new ListParamType(null));
		}
	}

	@Override
	public Iterator<ParamValue> iterator() {
		return values.iterator();
	}

	public int size() {
		return values.size();
	}

	public ParamValue get(int index) {
		return values.get(index);
	}

	@Override
	public List<Object> getRawValue() {
		List<Object> raw = new ArrayList<Object>();
		for (ParamValue v : values) {
			raw.add(v == null ? null : v.getRawValue());
		}
		return raw;
	}

	@Override
	public ParamType getType() {
		return listType;
	}

	/**
	 * @return true when an element has a value; elements without one only tell the type
	 */
	@Override
	public boolean hasValue() {
		for (ParamValue v : values) {
			if (v != null && v.hasValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void write(XMLStreamWriter writer) {
		try {
			writer.writeStartElement("list");
			for (ParamValue v : values) {
				if (v != null) {
					v.write(writer);
				}
			}
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E, "list"), e);
		}
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ListParamValue && values.equals(((ListParamValue) obj).values);
	}

	@Override
	public String toString() {
		return "ListParamValue " + values;
	}
}
