package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**Java representation of the StringFormat element of the DDI file format specification.
 * <p>
 * StringFormat provides summary information about string fields. With this element the user may set the hexadecimal property to "true" or "false". 
 * Supplied with this property will be a width property describing the length of the string variable.
 */
public class StringFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	
	/**A String defining the name of the variable associated with this StringFormat. */
	protected String name;
	/**A boolean value that indicates whether the current StringFormat's variable data is hexadecimal.*/
	protected boolean hexadecimal;
	/**An Integer defining the width of the current StringFormat.*/	
	protected Integer width;
	/**A FormatAlignmentType that tells the data processing software how to align the current String format's variables.*/
	protected FormatAlignmentType alignment;
	
	/**No-arg constructor. Creates a new object with all object fields initialized to `null` and hexadecimal set to false.*/
	public StringFormat(){
		
	}
	
	/**Copy constructor.
	 * @param original - The object you want to create a clone of.*/
	public StringFormat(StringFormat original){
		// A null original leaves the defaults in place: null for the object fields and false for
		// hexadecimal.
		if (original == null) return;
		this.name = original.name;
		this.hexadecimal = original.hexadecimal;
		this.width = original.width;
		this.alignment = original.alignment;
	}
	
	/**Returns the name of the variable associated with this StringFormat. 
	 * @return A String value that is the name of the associated variable.*/
	public String getName() {
		return name;
	}

	/**Returns a boolean value that indicates whether the current StringFormat's variable data is hexadecimal.
	 * @return A boolean value indicating if the current StringFormat's variable data is hexadecimal.*/
	public boolean isHexadecimal() {
		return hexadecimal;
	}

	/**Returns the the width of the current StringFormat. 
	 * @return An Integer value that indicates the width of the current StringFormat.*/
	public Integer getWidth() {
		return width;
	}
	
	/**Returns the FormatAlignmentType that tells the data processing software how to align the current String format's variables.
	 * @return A FormatAlignmentType that shows how the current String format's variables are aligned.*/
	public FormatAlignmentType getAlignment() {
		return alignment;
	}

	/**Serializes the object to XML using the supplied {@link javax.xml.stream.XMLStreamWriter}. 
	 * @param xmlwriter - The XMLStreamWriter used for serialization.*/
	@Override
	public void write(XMLStreamWriter xmlwriter)  {
		try{				
			// Unlike RecordCounts, validation happens before anything is written, so an invalid
			// object writes no start tag at all.
			this.validate();
		
			xmlwriter.writeStartElement("StringFormat");
			
			XmlUtils.writeIfNotNull(xmlwriter, "name", this.name);
			// hexadecimal is a primitive, so this string is never null and the attribute is always
			// written, as either "true" or "false".
			XmlUtils.writeIfNotNull(xmlwriter, "hexadecimal", Boolean.toString(this.hexadecimal));
			// width has already passed validate at this point, so this null check never skips the
			// attribute. alignment, however, is optional.
			if (width != null) xmlwriter.writeAttribute("width", Integer.toString(this.width));
			if (alignment != null) xmlwriter.writeAttribute("alignment", alignment.getValue());			
			xmlwriter.writeEndElement();
			
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "StringFormat"), e);
		}
	}

	/**Deserializes the object from XML using the supplied {@link javax.xml.stream.XMLStreamReader}. All
	 * non-repeating fields are set from the data extracted from the reader.
	 * @param reader - The XMLStreamReader used for deserialization.*/
	@Override
	public void read(XMLStreamReader reader) {
		// The element name is matched ignoring case. Any other current event leaves this object
		// unchanged.
		if (!reader.isStartElement() || !reader.getLocalName().equalsIgnoreCase("StringFormat")) return;	
		try {
		
			StringFormat _stringFormat = XmlUtils.extractElement(reader, "StringFormat", new XmlUtils.ElementBuilder<StringFormat>(){
				@Override
				public StringFormat build(XMLStreamReader xmlReader) throws XMLStreamException {
					
					final String _name = xmlReader.getAttributeValue(null, "name");
					final String _hexadecimal = xmlReader.getAttributeValue(null, "hexadecimal");
					final String _width = xmlReader.getAttributeValue(null, "width");
					final String _alignment = xmlReader.getAttributeValue(null, "alignment");
			
					// The attributes are read before advancing, because after nextTag the reader
					// no longer sits on the StringFormat start element.
					xmlReader.nextTag(); //move forward from StringFormat
					return new StringFormat(){{
						this.name = _name;
						// Boolean.parseBoolean returns true only for "true" in any letter case. A
						// missing or other value reads as false.
						this.hexadecimal = Boolean.parseBoolean(_hexadecimal);
						// A missing or non-numeric width makes Integer.parseInt throw
						// NumberFormatException, which the outer catch wraps. So width is required
						// when reading even before validate runs.
						this.width = Integer.parseInt(_width);
						this.alignment = FormatAlignmentType.fromString(_alignment);					
					}};			
					
				}});
			
			// Fields are copied only after the whole element has parsed, so a parse failure leaves
			// this object's previous values intact.
			this.name = _stringFormat.name;
			this.hexadecimal = _stringFormat.hexadecimal;
			this.width = _stringFormat.width;
			this.alignment = _stringFormat.alignment;
			this.validate();
			
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "StringFormat"), e);
		}		
	}
	
	/**Checks that the object's fields follow the DDI schema; throws an exception if they do not.*/
	protected void validate() throws DataModelException{
		// name and width are the only required fields. hexadecimal always has a value, and
		// alignment may be null.
		if (this.name == null) throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "StringFormat", "name"));	
		if (this.width == null) throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "StringFormat", "width"));	
	}
	
	/**The Builder class used to build StringFormat objects.*/
	public static class Builder{
		private StringFormat f;

		/**No-arg constructor. Creates a new Builder object.*/
		public Builder(){
			// The setters mutate this working instance. build returns copies of it, so later
			// setter calls do not change objects that were already built.
			this.f = new StringFormat();
		}		
		
		/**Sets the name of the variable associated with this StringFormat.
		 * @param name - The String that you want to set as the associated variable name.
		 * @return The StringFormat.Builder object.*/
		public Builder setName(String name) {this.f.name = name; return this;}
		
		/**Sets the boolean value that specifies whether the current StringFormat's variable data is hexadecimal.
		 * @param hexadecimal - The boolean value that you want to set to denote if the current StringFormat's variable data is hexadecimal.
		 * @return The StringFormat.Builder object.*/
		public Builder setHexadecimal(boolean hexadecimal) {this.f.hexadecimal = hexadecimal; return this;}
		
		/**Sets the width of the current StringFormat.
		 * @param width - The Integer value, or null for no value, that was you want to set as the width of the current StringFormat.
		 * @return The StringFormat.Builder object.*/
		public Builder setWidth(Integer width) {this.f.width = width; return this;}
		
		/**Sets the FormatAlignmentType that tells the data processing software how to align the current String format's variables.
		 * @param alignment - The FormatAlignmentType you want to denote how the current String format's variables are aligned.
		 * @return The StringFormat.Builder object.*/
		public Builder setAlignment(FormatAlignmentType alignment) {this.f.alignment = alignment; return this;}
					
		/**Creates a copy of the StringFormat object that this Builder is currently configured to create, using the copy
		 * constructor of StringFormat.
		 * @return A deep copy of the StringFormat object that the current Builder object was configured to create.*/
		public StringFormat build(){return new StringFormat(this.f);}
	}

	@Override
	public String toString() {
		return "StringFormat [name=" + name + ", hexadecimal=" + hexadecimal + ", width=" + width + ", alignment=" + alignment + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (hexadecimal ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((width == null) ? 0 : width.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof StringFormat))
			return false;
		StringFormat other = (StringFormat) obj;
		// alignment is compared with != because it is compared by reference, which is correct for
		// enum constants.
		if (alignment != other.alignment)
			return false;
		if (hexadecimal != other.hexadecimal)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (width == null) {
			if (other.width != null)
				return false;
		} else if (!width.equals(other.width))
			return false;
		return true;
	}
}
