package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public class Fields implements Iterable<Field>, FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{

	private static final Logger	log	= Logger.getLogger(Fields.class);
	
	private Map<String, Field> fields = new LinkedHashMap<String, Field>();
	/**
	 * The three maps must stay in step: fieldPos maps name to position, posField maps position
	 * back to name, and both hold the same set of names as fields.
	 */
	private Map<String, Integer> fieldPos = new LinkedHashMap<String, Integer>(); // field order for iteration
	private Map<Integer, String> posField = new LinkedHashMap<Integer, String>(); // we need a reverse lookup (may not be required yet)
	
	/**
	 * @deprecated This value is no longer supported, but is retained for backwards compatibility with models serialized in earlier versions.
	 */
	@Deprecated
	protected boolean isCaseSensitive = true;
	/**
	 * @deprecated This value is no longer supported, but is retained for backwards compatibility with models serialized in earlier versions.
	 */
	@Deprecated
	protected boolean isCaseSensitiveSet = false;
	
	/**
	 * Empty constructor creating a {@link Fields} object with no {@link Field} objects
	 * @see {@link #Fields(Field...)} for an alternative constructor
	 */
	public Fields() {}
	
	/**
	 * Copy constructor of a {@link Fields} object.  
	 * @param in
	 */
	public Fields(Fields in) {
		if (in != null) {
			// New maps are made here so later additions to this object do not change the source;
			// the Field objects themselves are shared.
			fields = new LinkedHashMap<String, Field>(in.fields.size()); 
			fieldPos = new LinkedHashMap<String, Integer>(in.fieldPos.size()); 
			posField = new LinkedHashMap<Integer, String>(in.posField.size());

			fields.putAll(in.fields);
			fieldPos.putAll(in.fieldPos);
			posField.putAll(in.posField);
		}
	}
	
	/**
	 * Copy constructor of a {@link Fields} object along with additional {@link Field} objects.  
	 * Frequently used when one already has a {@link Fields} object and wants to add additional {@link Field} objects to it.
	 * @param in
	 * @param newFields - a collection of new {@link Field}
	 */
	public Fields(Fields in, Field... newFields) {
		// This constructor copies the source maps before appending, so new fields get positions
		// after the existing ones.
		if (in != null) {	
			this.fields.putAll(in.fields);
			this.fieldPos.putAll(in.fieldPos);
			this.posField.putAll(in.posField);
		}
		if (newFields != null) {
			for (Field f: newFields) {
				addField(f);
			}
		}
	}
		
	/**
	 * Constructor that takes in an array of Field objects
	 */
	public Fields(Field... newFields) {		
		if (newFields != null) {
			for (Field f: newFields) {
				addField(f);
			}
		}
	}
	
	/**
	 * Retrieve a field by name
	 * @param name
	 * @return 
	 */
	public Field getField(String name) {
		// Lookup is an exact, case-sensitive match on the name, whatever the deprecated
		// caseSensitive flag says.
		return fields.get(name); 
	}

	/**
	 * Retrieve a field by position
	 * @param pos - zero based position
	 * @return field at specified position or null if one does not exist
	 */
	public Field getField(int pos) {
		String name = posField.get(pos);
		if (name != null) {
			return fields.get(name);
		} 
		return null;		
	}
	
	/**
	 * Get the ordinal position of a field by its name
	 * @param name
	 * @return position or null if not found. Positions start from zero.
	 */
	public Integer getFieldPos(String name) {			
		return fieldPos.get(name);
	}
	
	public int getNumberOfFields() {
		return fields.size();
	}
	
	/**
	 * @deprecated This method no longer has an effect on the behavior of fields, but is retained for compatibility with models serialized in earlier versions.
	 */
	@Deprecated
	public boolean isCaseSensitive() {
		return true;
	}
	
	/**
	 * @deprecated This method no longer has an effect on the behavior of fields, but is retained for compatibility with models serialized in earlier versions.
	 */
	@Deprecated
	public boolean isCaseSensitiveSet() {
		return false;
	}
	
	/**
	 * The next position is the current count, so three fields added in turn get positions 0, 1 and
	 * 2. A duplicate name replaces the field in fields and moves it to the new position in
	 * fieldPos, but its old position stays in posField. The maps then fall out of step, and the
	 * count no longer matches the next free position. A field with a null name is stored under the
	 * null key.
	 */
	protected void addField(Field f) {		
		int pos = fieldPos.size();
		String name = f.getName();
		fields.put(name, f);
		fieldPos.put(name, pos);
		posField.put(pos, name);
	}	
	
	/**
	 * Implements iterator
	 */
	@Override
	public Iterator<Field> iterator() {
		// Iteration follows insertion order in fields, which matches position order unless a name
		// was added twice.
		return Collections.unmodifiableCollection(fields.values()).iterator();
	}
	
	@Override
	public void write(XMLStreamWriter xmlwriter) {	
		try {			
			
			xmlwriter.writeStartElement("Fields");
			xmlwriter.writeAttribute("count", Integer.toString(fields.size()));
			
			for (Map.Entry<String, Field> entry : fields.entrySet()) {
				entry.getValue().write(xmlwriter);
			}
			
			xmlwriter.writeEndElement();
						
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Fields"), e);
		}			
	}
	

	@Override
	public void read(XMLStreamReader reader) {

		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Fields")) {						
			try {				
				
				Fields _fields = XmlUtils.extractElement(reader, "Fields", new XmlUtils.ElementBuilder<Fields>(){
					@Override
					public Fields build(XMLStreamReader xmlReader)
							throws XMLStreamException {		
						// Evaluate caseSensitive attribute if present
						final String _caseSensitive = xmlReader.getAttributeValue(null, "caseSensitive");						
						// The attribute is read only to warn; a value of false is logged and
						// otherwise ignored.
						if (_caseSensitive != null && _caseSensitive.equals("false")) {
							log.warn("A data model has caseSensitive set to false. Ignoring it and assuming caseSensitive is true.");
						}	
						
						List<Field> fieldList = XmlUtils.extractElements(xmlReader, "Fields", "Field", new XmlUtils.ElementBuilder<Field>(){
							@Override
							public Field build(XMLStreamReader xmlReader)
									throws XMLStreamException {
								Field _field = new Field();
								_field.read(xmlReader);
								return _field;
							}
						});
						
						// Fields are added through addField one by one so all three maps are
						// rebuilt with positions in document order.
						Fields fields = new Fields();
						
						for (int i = 0; i < fieldList.size(); i++) {
							fields.addField(fieldList.get(i));
						}		
						
						return fields;
					}
					
				});
				
				// All three maps are swapped together after a successful parse so they stay
				// consistent; on failure the previous contents stay.
				this.fields = _fields.fields;
				this.fieldPos = _fields.fieldPos;
				this.posField = _fields.posField;
				
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Fields"), e);
			}
		}
	}

	@Override
	public String toString() {
		return "Fields " + fields.values();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldPos == null) ? 0 : fieldPos.hashCode());
		result = prime * result + ((fields == null) ? 0 : fields.hashCode());
		result = prime * result
				+ ((posField == null) ? 0 : posField.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Fields))
			return false;
		Fields other = (Fields) obj;
		if (fieldPos == null) {
			if (other.fieldPos != null)
				return false;
		} else if (!fieldPos.equals(other.fieldPos))
			return false;
		if (fields == null) {
			if (other.fields != null)
				return false;
		} else if (!fields.equals(other.fields))
			return false;
		if (posField == null) {
			if (other.posField != null)
				return false;
		} else if (!posField.equals(other.posField))
			return false;
		return true;
	}

	/**
	 * This class was created to encapsulate the building of a {@link Fields} object from other {@link Field} objects
	 */
	public static class Builder {
		private Fields f;
		
		public Builder () { 
			f = new Fields();
		}
		
		public Builder (Fields nf) {
			f = new Fields(nf);
		}
						
		public Builder addField(Field field) {
			f.addField(field);
			return this;
		}
		
		public Builder addFields(Collection<Field> field) {
			for (Field fl : field){
				f.addField(fl);
			}
			return this;
		}
		
		/**
		 * @deprecated This method no longer has an effect on the behavior of fields, but is retained for compatibility with models serialized in earlier versions.
		 */
		@Deprecated
		public Builder setCaseSensitive(boolean isCaseSensitive) {
			return this;
		}

		/**
		 * @deprecated This method no longer has an effect on the behavior of fields, but is retained for compatibility with models serialized in earlier versions.
		 */
		@Deprecated
		public Builder setCaseSensitiveSet(boolean isCaseSensitiveSet) {
			return this;
		}

		public Fields build() {
			return new Fields(f);
		}
		
		/**
		 * The builder's working object is returned directly, so later addField calls on the
		 * builder change it; build() returns a separate copy instead.
		 */
		public Fields getFields() {
			return f;
		}
					
	}
	
}
