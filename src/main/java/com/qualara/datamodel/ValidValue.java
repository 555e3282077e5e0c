package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class that represents a potential value.
 * 
 *
 */
public class ValidValue implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	
	protected String value;
	protected String displayLabel;	
	
	/**
	 * Public constructor
	 */
	public ValidValue() {}
	
	/**
	 * Copy constructor
	 * @param f
	 */
	public ValidValue(ValidValue f) {
		// A null source leaves value and displayLabel null.
		if (f != null) {
			// Set fields
			value = f.value;
			displayLabel = f.displayLabel;
		}
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the displayLabel
	 */
	public String getDisplayLabel() {
		return displayLabel;
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			validate();
			// Write open tag
			xmlwriter.writeStartElement("Value");
			// Write attributes
			// validate runs first, so a null value is reported as a DataModelException instead of
			// being passed to writeAttribute.
			xmlwriter.writeAttribute("value", value);
			XmlUtils.writeIfNotNull(xmlwriter, "displayLabel", displayLabel);
			// Close tag
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ValidValue"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// Check reader position
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Value")) {
			try {
				// Get attributes
				value = reader.getAttributeValue(null, "value");
				displayLabel = reader.getAttributeValue(null, "displayLabel");
				validate();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "ValidValue"), e);
			}
		}
	}
	
	/**
	 * Validates that the value is not null
	 * 
	 * @throws DataModelException
	 */
	protected void validate() throws DataModelException {
		if (value == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "ValidValue", "value"));
		}
	}
	
	@Override
	public String toString() {
		return "ValidValue [value=" + value + ", displayLabel=" + displayLabel	+ "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((displayLabel == null) ? 0 : displayLabel.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ValidValue))
			return false;
		ValidValue other = (ValidValue) obj;
		if (displayLabel == null) {
			if (other.displayLabel != null)
				return false;
		} else if (!displayLabel.equals(other.displayLabel))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
	/**
	 * Builder that follows the Builder Pattern to construct a {@link ValidValue} object.
	 * 
	 *
	 */
	public static class Builder {
		private ValidValue f = new ValidValue();
		
		public Builder setValue(String value) {
			f.value = value;
			return this;
		}
		
		public Builder setDisplayLabel(String displayLabel) {
			f.displayLabel = displayLabel;
			return this;
		}
		
		public ValidValue build() {
			// build returns a copy, so the builder can keep being changed after a build without
			// affecting the result.
			return new ValidValue(f);
		}
	}

}
