/*
 * Holds a named numeric display format (width, decimal places, decimal and grouping symbols, an
 * optional alignment and a format type) and converts it to and from one NumberFormat XML element
 * with attributes through StAX. Both write and read call validate, which requires every field
 * except alignment to be non-null. Any failure in either direction is rethrown as a
 * DataModelException, with the original exception kept as the cause. The nested Builder fills its
 * own private instance, and build returns a copy made by the copy constructor, so setter calls
 * made after build do not change objects already built.
 */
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

/**
 * Class that represents basic number format information.
 * 
 *
 */
public class NumberFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	
	/**
	 * Every field except alignment must be non-null for validate to pass; alignment may be null
	 * and is then left out of the XML.
	 */
	protected String name;
	protected Integer width;
	protected Integer decimalPlaces;
	protected DecimalSymbol decimalSymbol;
	protected NumberGroupingSymbol groupingSymbol;
	protected FormatAlignmentType alignment;
	protected NumberFormatType formatType;

	/**
	 * Public constructor
	 */
	public NumberFormat() {}
	
	/**
	 * Copy constructor
	 * @param n
	 */
	public NumberFormat(NumberFormat n) {
		// A null source leaves every field null, so the new object fails validate until its fields
		// are filled.
		if (n != null) {			
			name = n.name;
			width = n.width;
			decimalPlaces = n.decimalPlaces;
			decimalSymbol = n.decimalSymbol;
			groupingSymbol = n.groupingSymbol;
			alignment = n.alignment;
			formatType = n.formatType;
		}
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the width
	 */
	public Integer getWidth() {
		return width;
	}

	/**
	 * @return the decimalPlaces
	 */
	public Integer getDecimalPlaces() {
		return decimalPlaces;
	}

	/**
	 * @return the decimalSymbol
	 */
	public DecimalSymbol getDecimalSymbol() {
		return decimalSymbol;
	}

	/**
	 * @return the groupingSymbol
	 */
	public NumberGroupingSymbol getGroupingSymbol() {
		return groupingSymbol;
	}

	/**
	 * @return the alignment
	 */
	public FormatAlignmentType getAlignment() {
		return alignment;
	}

	/**
	 * @return the formatType
	 */
	public NumberFormatType getFormatType() {
		return formatType;
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			// validate runs before the start tag is written, so a null required field fails here
			// and never reaches Integer.toString or getValue on a null. Any failure, including a
			// validation failure, is rethrown wrapped as AEQJL0002E.
			validate();
			xmlwriter.writeStartElement("NumberFormat");
			xmlwriter.writeAttribute("name", name);
			xmlwriter.writeAttribute("formatType", formatType.getValue());
			xmlwriter.writeAttribute("width", Integer.toString(width));
			xmlwriter.writeAttribute("decimalPlaces", Integer.toString(decimalPlaces));
			xmlwriter.writeAttribute("decimalSymbol", decimalSymbol.getValue());
			xmlwriter.writeAttribute("groupingSymbol", groupingSymbol.getValue());
			// Alignment is the only optional attribute, so a null alignment writes no attribute
			// instead of failing.
			if (alignment != null) {
				xmlwriter.writeAttribute("alignment", alignment.getValue());
			}
			// Close tag
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			// A validate failure (AEQJL0004E naming the field) ends up nested as the cause inside
			// this AEQJL0002E.
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "NumberFormat"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// Check reader position
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("NumberFormat")) {
			// When the reader is not on a NumberFormat start tag (matched case-insensitively),
			// read returns without changing fields or moving the reader.
			try {
				// extractElement is given the element name and a builder callback; the callback
				// reads every attribute while the reader is still on the start tag.
				NumberFormat _numberFormat = XmlUtils.extractElement(reader, "NumberFormat", new XmlUtils.ElementBuilder<NumberFormat>() {
					@Override
					public NumberFormat build(XMLStreamReader xmlReader) throws XMLStreamException {
						// Get attributes
						final String _name = xmlReader.getAttributeValue(null, "name");
						final String _formatType = xmlReader.getAttributeValue(null, "formatType");
						final String _width = xmlReader.getAttributeValue(null, "width");
						final String _decimalPlaces = xmlReader.getAttributeValue(null, "decimalPlaces");
						final String _decimalSymbol = xmlReader.getAttributeValue(null, "decimalSymbol");
						final String _groupingSymbol = xmlReader.getAttributeValue(null, "groupingSymbol");
						final String _alignment = xmlReader.getAttributeValue(null, "alignment");
						// Attributes must be read before this call, because StAX gives attribute
						// values only while the reader is on a start element.
						xmlReader.nextTag();
						// Double-brace initialization creates an anonymous subclass whose
						// initializer sets the protected fields from the final locals captured
						// above.
						return new NumberFormat() {{
							name = _name;
							formatType = NumberFormatType.fromString(_formatType);
							// Integer.parseInt throws NumberFormatException for a missing or
							// non-numeric value, for example width="1O", so such input fails here
							// as AEQJL0003E before validate runs.
							width = Integer.parseInt(_width);
							decimalPlaces = Integer.parseInt(_decimalPlaces);
							decimalSymbol = DecimalSymbol.fromString(_decimalSymbol);
							groupingSymbol = NumberGroupingSymbol.fromString(_groupingSymbol);
							alignment = FormatAlignmentType.fromString(_alignment);
						}};
					}
				});
				// The parsed values are copied onto this instance so that read fills the caller's
				// object; they are assigned before validate, so they stay in place even if
				// validate then throws.
				name = _numberFormat.name;
				formatType = _numberFormat.formatType;
				width = _numberFormat.width;
				decimalPlaces = _numberFormat.decimalPlaces;
				decimalSymbol = _numberFormat.decimalSymbol;
				groupingSymbol = _numberFormat.groupingSymbol;
				alignment = _numberFormat.alignment;
				// This catches required attributes that were missing but did not fail during
				// parsing, such as name or the symbols.
				validate();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "NumberFormat"), e);
			}
		}
	}

	/**
	 * Validates that required fields are not null
	 * 
	 * @throws DataModelException
	 */
	protected void validate() throws DataModelException {
		// Checks run in a fixed order and stop at the first null, so only one field is reported;
		// for example, with both name and width null, the message names only name.
		if (name == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "name"));
		}
		if (formatType == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "formatType"));
		}
		if (width == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "width"));
		}		
		if (decimalPlaces == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "decimalPlaces"));
		}
		if (decimalSymbol == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "decimalSymbol"));
		}
		if (groupingSymbol == null) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "NumberFormat", "groupingSymbol"));
		}
	}
	
	@Override
	public String toString() {
		return "NumberFormat [name=" + name + ", width=" + width
				+ ", decimalPlaces=" + decimalPlaces + ", decimalSymbol="
				+ decimalSymbol + ", groupingSymbol=" + groupingSymbol
				+ ", alignment=" + alignment + ", formatType=" + formatType
				+ "]";
	}
	
	@Override
	public int hashCode() {
		// Combines the same seven fields that equals compares, using the usual multiplier of 31,
		// so equal objects produce equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((alignment == null) ? 0 : alignment.hashCode());
		result = prime * result
				+ ((decimalPlaces == null) ? 0 : decimalPlaces.hashCode());
		result = prime * result
				+ ((decimalSymbol == null) ? 0 : decimalSymbol.hashCode());
		result = prime * result
				+ ((formatType == null) ? 0 : formatType.hashCode());
		result = prime * result
				+ ((groupingSymbol == null) ? 0 : groupingSymbol.hashCode());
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
		// Because this is an instanceof test, subclasses such as the anonymous one created in read
		// can compare equal to plain instances.
		if (!(obj instanceof NumberFormat))
			return false;
		NumberFormat other = (NumberFormat) obj;
		// The four type-valued fields are compared with != (by reference), while decimalPlaces,
		// name and width use equals.
		if (alignment != other.alignment)
			return false;
		if (decimalPlaces == null) {
			if (other.decimalPlaces != null)
				return false;
		} else if (!decimalPlaces.equals(other.decimalPlaces))
			return false;
		if (decimalSymbol != other.decimalSymbol)
			return false;
		if (formatType != other.formatType)
			return false;
		if (groupingSymbol != other.groupingSymbol)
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
	
	/**
	 * Builder that follows the Builder Pattern to construct a {@link NumberFormat} object.
	 * 
	 *
	 */
	public static class Builder {
		/**
		 * The builder's working instance; build copies it, so one Builder can produce several
		 * independent objects.
		 */
		private NumberFormat f = new NumberFormat();
		
		public Builder setName(String name) {
			f.name = name;
			return this;
		}
		
		public Builder setWidth(Integer width) {
			f.width = width;
			return this;
		}
		
		public Builder setDecimalPlaces(Integer decimalPlaces) {
			f.decimalPlaces = decimalPlaces;
			return this;
		}
		
		public Builder setDecimalSymbol(DecimalSymbol decimalSymbol) {
			f.decimalSymbol = decimalSymbol;
			return this;
		}
		
		public Builder setGroupingSymbol(NumberGroupingSymbol groupingSymbol) {
			f.groupingSymbol = groupingSymbol;
			return this;
		}
		
		public Builder setAlignment(FormatAlignmentType alignment) {
			f.alignment = alignment;
			return this;
		}
		
		public Builder setFormatType(NumberFormatType formatType) {
			f.formatType = formatType;
			return this;
		} 
		
		public NumberFormat build() {
			return new NumberFormat(f);
		}
	}
	
}
