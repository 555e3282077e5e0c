package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class that maps a collection of potential values.
 * 
 *
 */
public class ValidValues implements Iterable<ValidValue>, FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	
	protected List<ValidValue> plainValues = new ArrayList<ValidValue>();
	
	/**
	 * Public Constructor
	 */
	public ValidValues() {}
	
	/**
	 * Copy constructor
	 * @param p
	 */
	public ValidValues(ValidValues p) {
		if (p != null) {
			// This is a shallow copy: the list is new, but the ValidValue elements are shared with
			// the source.
			plainValues = (p.plainValues == null) ? null : new ArrayList<ValidValue>(p.plainValues);
		}
	}

	public int getNumberOfValues() {
		return plainValues.size();
	}
	
	@Override
	public Iterator<ValidValue> iterator() {
		// The list is wrapped so that iterator().remove() cannot change the internal list.
		return Collections.unmodifiableCollection(plainValues).iterator();
	}
	
	public boolean isEmpty(){
		return plainValues.size() == 0;
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			// Write open tag
			xmlwriter.writeStartElement("Values");
			// The list can be null after Builder.setValidValues(null). In that case the count
			// attribute and the children are skipped, and an empty Values element is written.
			if (plainValues != null) {
				xmlwriter.writeAttribute("count", Integer.toString(plainValues.size()));
			}
			// Write child elements
			for (int i = 0; plainValues != null && i < plainValues.size(); i++) {
				plainValues.get(i).write(xmlwriter);
			}
			// Close tag
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ValidValues"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// Check reader position
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Values")) {
			try {
				ValidValues _plainValues = XmlUtils.extractElement(reader, "Values", new XmlUtils.ElementBuilder<ValidValues>() {
					@Override
					public ValidValues build(XMLStreamReader xmlReader) throws XMLStreamException {
						final List<ValidValue> _values = XmlUtils.extractElements(xmlReader, "Values", "Value", new XmlUtils.ElementBuilder<ValidValue>() {
							@Override
							public ValidValue build(XMLStreamReader xmlReader) throws XMLStreamException {
								ValidValue _value = new ValidValue();
								_value.read(xmlReader);
								return _value;
							}
						});
						// The extractElements helper may already stop on the closing Values tag.
						// Calling nextTag only when it has not keeps the reader from skipping past
						// the next element.
						if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equalsIgnoreCase("Values")) {
							xmlReader.nextTag();
						}
						return new ValidValues() {{
							plainValues = _values;
						}};
					}
				});
				// Copy fields
				plainValues = _plainValues.plainValues;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "ValidValues"), e);
			}
		}
	}
	
	@Override
	public String toString() {
		return "ValidValues [plainValues=" + plainValues + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((plainValues == null) ? 0 : plainValues.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ValidValues))
			return false;
		ValidValues other = (ValidValues) obj;
		if (plainValues == null) {
			if (other.plainValues != null)
				return false;
		} else if (!plainValues.equals(other.plainValues))
			return false;
		return true;
	}
	
	/**
	 * Builder that follows the Builder Pattern to construct a {@link ValidValues} object.
	 * 
	 *
	 */
	public static class Builder {
		ValidValues f = new ValidValues();
		
		public Builder setValidValues(List<ValidValue> plainValues) {
			// The caller's list is stored by reference, so addValidValue afterwards adds to that
			// same list. Passing null makes addValidValue throw NullPointerException.
			f.plainValues = plainValues;
			return this;
		}
		
		public Builder addValidValue(ValidValue plainValue) {
			f.plainValues.add(plainValue);
			return this;
		}
		
		public ValidValues build() {
			// The copy constructor copies the elements into a fresh list, so the built object does
			// not share the caller's list.
			return new ValidValues(f);
		}
	}

}
