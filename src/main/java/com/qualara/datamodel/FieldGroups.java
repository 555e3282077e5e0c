package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.datamodel.validation.DataModelValidationException;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FieldGroups implements Iterable<FieldGroup>, FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{

	/**
	 * List of field groups of type ({@link FieldGroup})
	 */
	protected List<FieldGroup> fieldGroups = new ArrayList<FieldGroup>();
	
	/**
	 * Empty constructor
	 */
	public FieldGroups() { }
	
	/**
	 * Copy constructor. Adds everything from another field groups object. 
	 * @param f - the field groups object to copy from
	 */
	public FieldGroups(final FieldGroups f) { 
		if (f!=null) {
			// Only the list is new; the FieldGroup objects themselves are shared with the source.
			fieldGroups.addAll(f.fieldGroups);
		}
	}
		
	/**
	 * Provides iteration capability for {@link FieldGroups}.
	 * If this {@link FieldGroups} object doesn't contain any {@link FieldGroup}, then calling iterator() will return an empty iterator, as the class always initializes the list of field groups.
	 */
	public Iterator<FieldGroup> iterator() {
		// The wrapper makes remove() on the iterator throw, so callers cannot change the groups
		// while iterating.
		return Collections.unmodifiableCollection(fieldGroups).iterator();
	}
	
	/**
	 * Returns the count of {@link FieldGroup} in this {@link FieldGroups} object.
	 * @return
	 */
	public int getCount() {
		return fieldGroups==null? 0 : fieldGroups.size();
	}
	
	/***
	 * Converts to XML representation.
	 * @return If successful, a {@link String} representing the XML
	 * @throws {@link DataModelException}
	 */
	public String toXmlString() {
		try {
			StringWriter sw = XmlUtils.newXMLStringWriter();
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
			write(xmlWriter);
			// The writer buffers; without a flush the string can come back empty.
			xmlWriter.flush();
			return sw.toString();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E), e);
		}
	}
	
	/***
	 * Converts from XML representation.
	 * @return If successful, a new {@link FieldGroups} object
	 * @throws {@link DataModelException}
	 */
	public static FieldGroups fromXmlString(String xml) {		
		try {
			FieldGroups f = new FieldGroups();

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entity resolution is turned off so the parsed string cannot pull in content
			// from outside the document.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));

			// read() only acts when the reader sits on a start element, so the parser must first
			// be advanced from the document start to the root tag; without this step read() would
			// silently leave the groups empty.
			reader.nextTag();  // primes the parser
			f.read(reader);

			return f;
		} catch (DataModelValidationException dmve) {
			throw dmve;
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0003E), e);
		}		
	}
	
	/**
	 * Writes the xml representation of the {@link FieldGroups} object. 
	 * The format is:
	 * <pre>
	 * {@code 
	 *  <FieldGroups count="fieldgroups_count">
	 *    {@link #fieldGroups}*       
	 *    <!-- See {@link FieldGroup} for format -->        
	 *  </FieldGroups>
	 * }
	 * </pre>
	 * @param xmlwriter
	 * @throws DataModelException
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {		
		try {		
			xmlwriter.writeStartElement("FieldGroups");
			// The count attribute always equals the number of child elements written next, and is
			// "0" for an empty list.
			xmlwriter.writeAttribute("count", fieldGroups==null? "0" : Integer.toString(fieldGroups.size()));
			if (fieldGroups!=null) {
				for (int i = 0; i < fieldGroups.size(); i++) {
					fieldGroups.get(i).write(xmlwriter);
				}
			}
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldGroups"), e);
		}		
	}
	
	/**
	 * Reads the xml representation of the {@link FieldGroups} object.
	 * @param reader
	 * @throws DataModelException
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("FieldGroups")) {
			try {
				FieldGroups _fieldGroups = XmlUtils.extractElement(reader, "FieldGroups", new XmlUtils.ElementBuilder<FieldGroups>(){
					@Override
					public FieldGroups build(XMLStreamReader xmlReader) throws XMLStreamException {						
						// This uses the outer reader rather than xmlReader; both refer to the
						// stream being read here.
						List<FieldGroup> _fg = XmlUtils.extractElements(reader, "FieldGroups", "FieldGroup", new XmlUtils.ElementBuilder<FieldGroup>(){
							@Override
							public FieldGroup build(XMLStreamReader xmlReader)
									throws XMLStreamException {
								FieldGroup _fieldGroup = new FieldGroup();
								_fieldGroup.read(xmlReader);
								return _fieldGroup;
							}							
						});
						// An anonymous subclass is used because its initializer can assign the
						// protected list directly, replacing the default empty one with the parsed
						// list.
						return new FieldGroups() {{
							fieldGroups = _fg;
						}};
					}					
				});
			
				// The list is replaced only after the whole element parses, so a failure part way
				// through leaves the previous groups untouched.
				this.fieldGroups = _fieldGroups.fieldGroups;
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "FieldGroups"), e);
			}			
		}
	}

	@Override
	public String toString() {
		return "FieldGroups [fieldGroups=" + fieldGroups + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldGroups == null) ? 0 : fieldGroups.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FieldGroups))
			return false;
		FieldGroups other = (FieldGroups) obj;
		if (fieldGroups == null) {
			if (other.fieldGroups != null)
				return false;
		} else if (!fieldGroups.equals(other.fieldGroups))
			return false;
		return true;
	}
	
	/**
	 * This class was created to encapsulate the building of a {@link FieldGroups} object from other {@link FieldGroup} objects
	 */
	public static class Builder {
		private FieldGroups f = new FieldGroups();
		
		public Builder addFieldGroup(FieldGroup fieldGroup) {
			f.fieldGroups.add(fieldGroup);
			return this;
		}
		
		public Builder addFieldGroups(Collection<FieldGroup> fieldGroup) {
			f.fieldGroups.addAll(fieldGroup);
			return this;
		}
		
		public FieldGroups build() {
			// Each build() returns a new FieldGroups with its own list, so later additions to the
			// builder do not change objects already built.
			return new FieldGroups(f);
		}		
	}
}
