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

/**Java representation of the TimeFormat element of the DDI file format specification.
 * <p>
 * The TimeFormat element provides the user with information about time fields.
 * This element must contain a name, format type, width, decimal places and separator.
 */
public class TimeFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	
	/**A String defining the name of the variable associated with the current TimeFormat.*/
	protected String name;
	/**A TimeFormatType that specifies the DateTime format type of the current TimeFormat object.*/
	protected TimeFormatType formatType;
	/**An Integer that specifies the width of the time variables associated with this TimeFormat*/
	protected Integer width;
	/**An Integer value that specifies the number of decimal places that follow the decimal point of the time variables associated with this TimeFormat*/
	protected Integer decimalPlaces;
	/**A DateTimeUnitsSeparator that specifies the Date/Time units separator that is used in the current Time Format's time variables.*/
	protected DateTimeUnitsSeparator separator;
	/**A boolean value that indicates whether the time-related variables in the current Time Format are padded with zeroes.*/
	protected boolean paddedHMS;
	/**A FormatAlignmentType that tells the data processing software how to align the current Time format's variables*/
	protected FormatAlignmentType alignment;
	
	/**No-arg constructor. Creates a new object with all object fields initialized to `null` and paddedHMS set to false.*/	
	public TimeFormat(){
		
	}
	
	/**Copy constructor.
	 * @param original - The object you want to create a clone of.*/
	public TimeFormat(TimeFormat original){
		// A null original leaves the defaults in place: null for the object fields and false for
		// paddedHMS.
		if (original == null) return;
		this.name = original.name;
		this.formatType = original.formatType;
		this.width = original.width;
		this.decimalPlaces = original.decimalPlaces;
		this.separator = original.separator;
		this.paddedHMS = original.paddedHMS;
		this.alignment = original.alignment;
	}
	
	/**Returns the name of the variable associated with this TimeFormat. 
	 * @return A String value that is the name of the associated variable.*/
	public String getName() {
		return name;
	}
	
	/**Returns the TimeFormatType that specifies the date/time format type of the current TimeFormat object.
	 * @return The TimeFormatType of the current Time Format object's date/time format.*/
	public TimeFormatType getFormatType() {
		return formatType;
	}
	
	/**Returns the width of the time variables associated with this TimeFormat.
	 * @return An Integer value that specifies the width of the time variables associated with this TimeFormat.*/
	public Integer getWidth() {
		return width;
	}
	
	/**Returns the number of decimal places that follow the decimal point of the time variables associated with this TimeFormat.
	 * @return An Integer value that indicates the number of decimal places that follow the decimal point of the time variables
	 * associated with this TimeFormat.*/
	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}
	
	/**Returns the date/time units separator that is used in the current Time Format's time variables.
	 * @return A DateTimeUnitsSeparator that specifies the date/time units separator that is used in the current Time Format's time variables.*/
	public DateTimeUnitsSeparator getSeparator() {
		return separator;
	}
	
	/**Returns a boolean value that indicates whether the time-related variables in the current Time Format are padded with zeroes.
	 * @return A boolean which indicates whether the time-related variables in the current Time Format are padded with zeroes.*/
	public boolean isPaddedHMS() {
		return paddedHMS;
	}
	
	/**Returns the FormatAlignmentType that tells the data processing software how to align the current Time format's variables.
	 * @return A FormatAlignmentType that shows how the current Time format's variables are aligned.*/
	public FormatAlignmentType getAlignment() {
		return alignment;
	}

	/**Serializes the object to XML using the supplied {@link javax.xml.stream.XMLStreamWriter}. 
	 * @param xmlwriter - The XMLStreamWriter used for serialization.*/
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try{			
			// Only XMLStreamException is caught below, so a DataModelException from validate
			// reaches the caller unwrapped, carrying its field-specific message. validate runs
			// before the start element is written, so a missing required field leaves nothing.
			this.validate();			
			
			xmlwriter.writeStartElement("TimeFormat");			
			
			XmlUtils.writeIfNotNull(xmlwriter,"name", this.name);
			// Because validate has passed, formatType, width, decimalPlaces and separator are
			// always written. Only alignment can be absent from the output.
			if (formatType != null) xmlwriter.writeAttribute("formatType", formatType.getValue());
			if (width != null) xmlwriter.writeAttribute("width", Integer.toString(this.width));
			if (decimalPlaces != null) xmlwriter.writeAttribute("decimalPlaces", Integer.toString(this.decimalPlaces));
			if (separator != null) xmlwriter.writeAttribute("separator", this.separator.getValue());
			
			// paddedHMS is a primitive, so the attribute is always written, as either "true" or
			// "false".
			XmlUtils.writeIfNotNull(xmlwriter,"paddedHMS", Boolean.toString(this.paddedHMS));
			if (alignment != null) xmlwriter.writeAttribute("alignment", alignment.getValue());
			
			xmlwriter.writeEndElement();
			
		}catch (XMLStreamException e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E), e);
		}
	}
	
	/**Deserializes the object from XML using the supplied {@link javax.xml.stream.XMLStreamReader}. All
	 * non-repeating fields are set from the data extracted from the reader.
	 * @param reader - The XMLStreamReader used for deserialization.*/
	@Override
	public void read(XMLStreamReader reader) {
		// The element name is matched ignoring case. Any other current event leaves this object
		// unchanged.
		if (!reader.isStartElement() || !reader.getLocalName().equalsIgnoreCase("TimeFormat")) return;
		try {			
						
			TimeFormat _timeFormat = XmlUtils.extractElement(reader, "TimeFormat", new XmlUtils.ElementBuilder<TimeFormat>(){
				@Override
				public TimeFormat build(XMLStreamReader xmlReader) throws XMLStreamException {

					final String _name = xmlReader.getAttributeValue(null, "name");
					final String _formatType = xmlReader.getAttributeValue(null, "formatType");
					final String _width = xmlReader.getAttributeValue(null, "width");
					final String _decimalPlaces = xmlReader.getAttributeValue(null, "decimalPlaces");
					final String _separator = xmlReader.getAttributeValue(null, "separator");
					final String _paddedHMS = xmlReader.getAttributeValue(null, "paddedHMS");
					final String _alignment = xmlReader.getAttributeValue(null, "alignment");
					
					// All attributes must be read before this call, because it moves the reader
					// off the TimeFormat start element.
					xmlReader.nextTag(); //move forward from TimeFormat
					
					return new TimeFormat(){{
						this.name = _name;
						this.formatType = TimeFormatType.fromString(_formatType);
						// Both width and decimalPlaces are parsed with Integer.parseInt, so a
						// missing or non-numeric value throws NumberFormatException. The outer
						// catch wraps it with the generic message.
						this.width = Integer.parseInt(_width);
						this.decimalPlaces = Integer.parseInt(_decimalPlaces);
						this.separator = DateTimeUnitsSeparator.fromString(_separator);
						// Any value other than "true", in any letter case, including a missing
						// attribute, reads as false.
						this.paddedHMS = Boolean.parseBoolean(_paddedHMS);
						this.alignment = FormatAlignmentType.fromString(_alignment);						
					}};
					
				}});
			
			// Fields are assigned only after the whole element has parsed, so a failed parse
			// leaves this object's earlier values intact.
			this.name = _timeFormat.name;
			this.formatType = _timeFormat.formatType;
			this.width = _timeFormat.width;
			this.decimalPlaces = _timeFormat.decimalPlaces;
			this.separator = _timeFormat.separator;
			this.paddedHMS = _timeFormat.paddedHMS;			
			this.alignment = _timeFormat.alignment;
			
			// validate rejects a null name, formatType or separator, which parsing alone does not
			// rule out.
			this.validate();
			
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E), e);
		}				
	}
	
	/**Checks that the object's fields follow the DDI schema; throws an exception if they do not.*/
	protected void validate() throws DataModelException{
		// Five fields are required. paddedHMS always has a value, and alignment is optional.
		if (this.name == null) throw new DataModelException(new LocMsg(Messages.AEQJL0008E, "TimeFormat", "name"));		
		if (this.formatType == null) throw new DataModelException(new LocMsg(Messages.AEQJL0008E, "TimeFormat", "formatType"));
		if (this.width == null) throw new DataModelException(new LocMsg(Messages.AEQJL0008E, "TimeFormat", "width"));
		if (this.decimalPlaces == null) throw new DataModelException(new LocMsg(Messages.AEQJL0008E, "TimeFormat", "decimalPlaces"));
		if (this.separator == null) throw new DataModelException(new LocMsg(Messages.AEQJL0008E, "TimeFormat", "separator"));
	}
	
	/**The Builder class used to build TimeFormat objects.*/
	public static class Builder{
		/**
		 * This working instance is public, so it can be changed directly as well as through the
		 * setters. build still returns a copy of it.
		 */
		public TimeFormat f;
		
		/**No-arg constructor. Creates a new Builder object.*/
		public Builder(){
			this.f = new TimeFormat();
		}		
		
		/**Sets the name of the variable associated with this TimeFormat.
		 * @param name - The String that you want to set as the associated variable name.
		 * @return The TimeFormat.Builder object.*/
		public Builder setName(String name) {this.f.name = name; return this;}
		
		/**Sets the TimeFormatType that specifies the date/time format type of the current TimeFormat object.
		 * @param formatType - The TimeFormatType you want to specify the current TimeFormat object's date/time format.
		 * @return The TimeFormat.Builder object.*/
		public Builder setFormatType(TimeFormatType formatType) {this.f.formatType = formatType; return this;}
		
		/**Sets the width of the time variables associated with this TimeFormat. 
		 * @param width - The Integer value, or null for no value, that you want to set as the width of the current TimeFormat's time variables.
		 * @return The TimeFormat.Builder object.*/
		public Builder setWidth(Integer width) {this.f.width = width; return this;}
		
		/**Sets the number of decimal places that follow the decimal point of the time variables associated with this TimeFormat.
		 * @param decimalPlaces - The Integer value, or null for no value, that you want to set as the decimal place value of the time variables.
		 * @return The TimeFormat.Builder object.*/
		public Builder setDecimalPlaces(Integer decimalPlaces) {this.f.decimalPlaces = decimalPlaces; return this;}
		
		/**Sets the date/time units separator that is used in the current Time Format's time variables.
		 * @param separator - The date/time units separator that you want to set for the current Time Format's time variables.
		 * @return The TimeFormat.Builder object.*/
    	public Builder setSeparator(DateTimeUnitsSeparator separator) {this.f.separator = separator; return this;}
    	
		/**Sets the boolean value you want to set to specify if the time-related variables in the current Time Format are padded with zeroes.
		 * @param paddedHMS - The boolean value to describe whether or not the time-related variables in the current Time Format are padded with zeroes.
		 * @return The TimeFormat.Builder object.*/
		public Builder setPaddedHMS(boolean  paddedHMS) {this.f.paddedHMS = paddedHMS; return this;}
		
		/**Sets the FormatAlignmentType that informs data processing software how to align the current Time format's variables.
		 * @param alignment - The FormatAlignmentType you want to set as the current Time format's alignment.
		 * @return The TimeFormat.Builder object.*/
		public Builder setAlignment(FormatAlignmentType alignment) {this.f.alignment = alignment; return this;}
		
		/**Creates a copy of the TimeFormat object that this Builder is currently configured to create, using the copy
		 * constructor of TimeFormat.
		 * @return A deep copy of the TimeFormat object that the current Builder object was configured to create.*/
		public TimeFormat build(){return new TimeFormat(this.f);}		
	}
	
	@Override
	public String toString() {		
		return "TimeFormat ["
				+ "name=" + name + ", "
				+ "formatType=" + formatType + ", width=" + width + ", decimalPlaces=" + decimalPlaces
				+ ", separator=" + separator + ", paddedHMS=" + paddedHMS + ", alignment=" + alignment
				+ "]";
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
		result = prime * result + ((decimalPlaces == null) ? 0 : decimalPlaces.hashCode());
		result = prime * result + ((formatType == null) ? 0 : formatType.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (paddedHMS ? 1231 : 1237);
		result = prime * result + ((separator == null) ? 0 : separator.hashCode());
		result = prime * result + ((width == null) ? 0 : width.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TimeFormat))
			return false;
		TimeFormat other = (TimeFormat) obj;
		// The enum-typed fields are compared with != because enum constants are compared by
		// reference.
		if (alignment != other.alignment)
			return false;
		if (decimalPlaces == null) {
			if (other.decimalPlaces != null)
				return false;
		} else if (!decimalPlaces.equals(other.decimalPlaces))
			return false;
		if (formatType != other.formatType)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (paddedHMS != other.paddedHMS)
			return false;
		if (separator != other.separator)
			return false;
		// width and decimalPlaces are boxed Integers, so they are compared with equals rather than
		// by reference.
		if (width == null) {
			if (other.width != null)
				return false;
		} else if (!width.equals(other.width))
			return false;
		return true;
	}
}
