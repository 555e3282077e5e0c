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
 * A class to represent the decorated format for a data field. A single class holds
 * format information for all field data types and the "formatType" distinguishes the specific format
 * for a data field even though other attributes might not be applicable (null).
 */
public class DecoratedFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>
{
	// Data members
	public String name;
	public Integer width;
	public Integer decimalPlaces;
	public DecimalSymbol decimalSymbol;
	public NumberGroupingSymbol groupingSymbol;
	public DecoratedFormatType formatType;
	public String prefix;
	public String suffix;
	public String negPrefix;
	public String negSuffix;
	public Integer customCurrType;
	public FormatAlignmentType alignment;
	
	/**
	 * Creates a DecoratedFormat with no data
	 */
	public DecoratedFormat()
	{
	}

	/**
	 * Copy constructor
	 * @param f is the DecoratedFormat to copy.
	 */
	public DecoratedFormat(DecoratedFormat f)
	{
		if (null != f)
		{
			this.name = f.name;
			this.width = f.width;
			this.decimalPlaces = f.decimalPlaces;
			this.decimalSymbol = f.decimalSymbol;
			this.groupingSymbol = f.groupingSymbol;
			this.formatType = f.formatType;
			this.prefix = f.prefix;
			this.suffix = f.suffix;
			this.negPrefix = f.negPrefix;
			this.negSuffix = f.negSuffix;
			this.customCurrType = f.customCurrType;
			this.alignment = f.alignment;
		}
	}
	
	/**
	 * Return the name of the DecoratedFormat 
	 * @return the name of the DecoratedFormat 
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Return the width of the format.
	 * @return the width of the format.
	 */
	public Integer getWidth()
	{
		return width;
	}
	
	/**
	 * Return the number of decimal places.
	 * @return the number of decimal places.
	 */
	public Integer getDecimalPlaces()
	{
		return decimalPlaces;
	}
	
	/**
	 * Return the DecimalSymbol 
	 * @return the DecimalSymbol.
	 */
	public DecimalSymbol getDecimalSymbol()
	{
		return decimalSymbol;
	}
	
	/**
	 * Return the NumberGroupingSymbol
	 * @return the NumberGroupingSymbol, or null if not set.
	 */
	public NumberGroupingSymbol getGroupingSymbol()
	{
		return groupingSymbol;
	}
	
	/**
	 * Return the specific format type. 
	 * @return reference to the DecoratedFormatType.
	 */
	public DecoratedFormatType getFormatType()
	{
		return formatType;
	}
	
	/**
	 * Return the prefix, or null if not set.
	 */
	public String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * Return the suffix, or null if not set.
	 */
	public String getSuffix()
	{
		return suffix;
	}
	
	/**
	 * Return the negative prefix, or null if not set.
	 */
	public String getNegPrefix()
	{
		return negPrefix;
	}
	
	/**
	 * Return the negative suffix, or null if not set.
	 */
	public String getNegSuffix()
	{
		return negSuffix;
	}
	
	/**
	 * Return the custom currency type, or null if not set.
	 */
	public Integer getCustomCurrType()
	{
		return customCurrType;
	}
	
	/**
	 * Return null or the associated alignment of the field.
	 * @return null or the associated alignment of the field.
	 */
	public FormatAlignmentType getAlignment()
	{
		return alignment;
	}

	// --------------------------------------------------------------------------------------------------
	// I/O methods   
	// --------------------------------------------------------------------------------------------------

	@Override
	public void write(XMLStreamWriter xmlwriter)
	{
		try
		{
			// Validation runs before the start element is written, so a failure leaves nothing in
			// the stream; the caller gets a DataModelException.
			validate();
			
			xmlwriter.writeStartElement("DecoratedFormat");
			
			xmlwriter.writeAttribute("name", name);
			// Fields go out in a fixed order after validate(); validate() has already rejected a
			// null name, formatType, width, decimalPlaces, decimalSymbol or groupingSymbol, so the
			// unboxing and getValue() calls below cannot see null.
			xmlwriter.writeAttribute("formatType", formatType.getValue());
			xmlwriter.writeAttribute("width", Integer.toString(width));
			xmlwriter.writeAttribute("decimalPlaces", Integer.toString(decimalPlaces));
			xmlwriter.writeAttribute("decimalSymbol", decimalSymbol.getValue());
			xmlwriter.writeAttribute("groupingSymbol", getGroupingSymbol().getValue());
			XmlUtils.writeIfNotNull(xmlwriter, "prefix", getPrefix());
			XmlUtils.writeIfNotNull(xmlwriter, "suffix", getSuffix());
			XmlUtils.writeIfNotNull(xmlwriter, "negPrefix", getNegPrefix());
			XmlUtils.writeIfNotNull(xmlwriter, "negSuffix", getNegSuffix());
			// Optional attributes are left out when null, so reading them back yields null rather
			// than an empty string.
			XmlUtils.writeIfNotNull(xmlwriter, "customCurrType", getCustomCurrType());
			// The guard is needed because getValue() is called on the alignment before the null
			// check inside writeIfNotNull could apply.
			if (null != alignment)
			{
				XmlUtils.writeIfNotNull(xmlwriter, "alignment", getAlignment().getValue());
			}
			
			xmlwriter.writeEndElement();
			
		}
		catch(Exception e)
		{
			// Just wrap and throw the exceptions
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "DecoratedFormat"), e); //$NON-NLS-1$
		}
	}

	@Override
	public void read(XMLStreamReader reader)
	{
		// If the reader is not on a DecoratedFormat start element, nothing is read and the object
		// is left untouched without an error.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DecoratedFormat"))
		{
			try
			{
				// The attributes are parsed into a throwaway instance first, so a parse failure
				// leaves this object's fields unchanged.
				DecoratedFormat _decoratedFormat = XmlUtils.extractElement(reader, "DecoratedFormat", new XmlUtils.ElementBuilder<DecoratedFormat>()
				{
					@Override
					public DecoratedFormat build(final XMLStreamReader xmlReader) throws XMLStreamException
					{
						final String _name = xmlReader.getAttributeValue(null, "name");
						final String _formatType = xmlReader.getAttributeValue(null, "formatType");
						final String _width = xmlReader.getAttributeValue(null, "width");
						final String _decimalPlaces = xmlReader.getAttributeValue(null, "decimalPlaces");
						final String _decimalSymbol = xmlReader.getAttributeValue(null, "decimalSymbol");
						final String _groupingSymbol = xmlReader.getAttributeValue(null, "groupingSymbol");
						final String _alignment = xmlReader.getAttributeValue(null, "alignment");
						final String _prefix = xmlReader.getAttributeValue(null, "prefix");
						final String _suffix = xmlReader.getAttributeValue(null, "suffix");
						final String _negPrefix = xmlReader.getAttributeValue(null, "negPrefix");
						final String _negSuffix = xmlReader.getAttributeValue(null, "negSuffix");
						final String _customCurrType = xmlReader.getAttributeValue(null, "customCurrType");
						// Moves the reader past the start element before control returns to
						// extractElement.
						xmlReader.nextTag();
						// The anonymous subclass is only a carrier; its fields are copied onto
						// this instance below, so the subclass never escapes.
						return new DecoratedFormat()
						{
							{
								name = _name;
								// The enum lookups take whatever getAttributeValue returns,
								// including null for a missing attribute; any null that results
								// for a mandatory field is caught by validate() after the copy.
								formatType = DecoratedFormatType.fromString(_formatType);
								// A missing or non-numeric width or decimalPlaces makes parseInt
								// throw, and the failure is wrapped as a DataModelException below.
								width = Integer.parseInt(_width);
								decimalPlaces = Integer.parseInt(_decimalPlaces);
								decimalSymbol = DecimalSymbol.fromString(_decimalSymbol);
								groupingSymbol = NumberGroupingSymbol.fromString(_groupingSymbol);
								alignment = FormatAlignmentType.fromString(_alignment);
								prefix = _prefix;
								suffix = _suffix;
								negPrefix = _negPrefix;
								negSuffix = _negSuffix;
								customCurrType = XmlUtils.valueOrNull(_customCurrType, Integer.class);
							}
						};
					}
				});
				
				// Set the elements in our DecoratedFormat from the created intermediate one.
				name = _decoratedFormat.name;
				formatType = _decoratedFormat.formatType;
				width = _decoratedFormat.width;
				decimalPlaces = _decoratedFormat.decimalPlaces;
				decimalSymbol = _decoratedFormat.decimalSymbol;
				groupingSymbol = _decoratedFormat.groupingSymbol;
				alignment = _decoratedFormat.alignment;
				prefix = _decoratedFormat.prefix;
				suffix = _decoratedFormat.suffix;
				negPrefix = _decoratedFormat.negPrefix;
				negSuffix = _decoratedFormat.negSuffix;
				customCurrType = _decoratedFormat.customCurrType;

				// Validate the populated data
				this.validate();
			}
			catch(Exception e)
			{
				// Just wrap and throw the exceptions
				throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "DecoratedFormat"), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Validate the DecoratedFormat. 
	 * @throws DataModelException in case any of the mandatory data members is missing.
	 */
	protected void validate() throws DataModelException
	{
		// Check the mandatory data
		if (null == name)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "name")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (null == formatType)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "formatType")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (null == width)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "width")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (null == decimalPlaces)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "decimalPlaces")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (null == decimalSymbol)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "decimalSymbol")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (null == groupingSymbol)
		{
			throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DecoratedFormat", "groupingSymbol")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// --------------------------------------------------------------------------------------------------
	// Helper methods   
	// --------------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "DecoratedFormat [name=" + name + ", width=" + width + ", decimalPlaces=" + decimalPlaces + ", decimalSymbol=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ decimalSymbol + ", groupingSymbol=" + groupingSymbol + ", formatType=" + formatType + ", prefix=" + prefix //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", suffix=" + suffix + ", negPrefix=" + negPrefix + ", negSuffix=" + negSuffix //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", customCurrType=" + customCurrType + ", alignment=" + alignment + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the same twelve fields that equals compares, so equal objects give equal hash
		// codes.
		result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
		result = prime * result + ((customCurrType == null) ? 0 : customCurrType.hashCode());
		result = prime * result + ((decimalPlaces == null) ? 0 : decimalPlaces.hashCode());
		result = prime * result + ((decimalSymbol == null) ? 0 : decimalSymbol.hashCode());
		result = prime * result + ((formatType == null) ? 0 : formatType.hashCode());
		result = prime * result + ((groupingSymbol == null) ? 0 : groupingSymbol.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((negPrefix == null) ? 0 : negPrefix.hashCode());
		result = prime * result + ((negSuffix == null) ? 0 : negSuffix.hashCode());
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
		result = prime * result + ((width == null) ? 0 : width.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof DecoratedFormat))
		{
			return false;
		}
		DecoratedFormat other = (DecoratedFormat) obj;
		// The enum-typed fields are compared by reference and the other fields with equals,
		// treating two nulls as equal.
		if (alignment != other.alignment)
		{
			return false;
		}
		if (customCurrType == null)
		{
			if (other.customCurrType != null)
			{
				return false;
			}
		}
		else if (!customCurrType.equals(other.customCurrType))
		{
			return false;
		}
		if (decimalPlaces == null)
		{
			if (other.decimalPlaces != null)
			{
				return false;
			}
		}
		else if (!decimalPlaces.equals(other.decimalPlaces))
		{
			return false;
		}
		if (decimalSymbol != other.decimalSymbol)
		{
			return false;
		}
		if (formatType != other.formatType)
		{
			return false;
		}
		if (groupingSymbol != other.groupingSymbol)
		{
			return false;
		}
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		if (negPrefix == null)
		{
			if (other.negPrefix != null)
			{
				return false;
			}
		}
		else if (!negPrefix.equals(other.negPrefix))
		{
			return false;
		}
		if (negSuffix == null)
		{
			if (other.negSuffix != null)
			{
				return false;
			}
		}
		else if (!negSuffix.equals(other.negSuffix))
		{
			return false;
		}
		if (prefix == null)
		{
			if (other.prefix != null)
			{
				return false;
			}
		}
		else if (!prefix.equals(other.prefix))
		{
			return false;
		}
		if (suffix == null)
		{
			if (other.suffix != null)
			{
				return false;
			}
		}
		else if (!suffix.equals(other.suffix))
		{
			return false;
		}
		if (width == null)
		{
			if (other.width != null)
			{
				return false;
			}
		}
		else if (!width.equals(other.width))
		{
			return false;
		}
		return true;
	}

	/**
	 * Helper to support building a DecoratedFormat
	 */
	public static class Builder
	{
		/**
		 * The Builder has no alignment setter, so a built format always has a null alignment.
		 */
		private DecoratedFormat f = new DecoratedFormat();
		
		public Builder setName(String name)
		{
			f.name = name;
			return this;
		}

		public Builder setWidth(Integer width)
		{
			f.width = width;
			return this;
		}

		public Builder setDecimalPlaces(Integer decimalPlaces)
		{
			f.decimalPlaces = decimalPlaces;
			return this;
		}

		public Builder setDecimalSymbol(DecimalSymbol decimalSymbol)
		{
			f.decimalSymbol = decimalSymbol;
			return this;
		}

		public Builder setGroupingSymbol(NumberGroupingSymbol groupingSymbol)
		{
			f.groupingSymbol = groupingSymbol;
			return this;
		}

		public Builder setFormatType(DecoratedFormatType formatType)
		{
			f.formatType = formatType;
			return this;
		}

		public Builder setPrefix(String prefix)
		{
			f.prefix = prefix;
			return this;
		}

		public Builder setSuffix(String suffix)
		{
			f.suffix = suffix;
			return this;
		}

		public Builder setNegPrefix(String negPrefix)
		{
			f.negPrefix = negPrefix;
			return this;
		}

		public Builder setNegSuffix(String negSuffix)
		{
			f.negSuffix = negSuffix;
			return this;
		}

		public Builder setCustomCurrType(Integer customCurrType)
		{
			f.customCurrType = customCurrType;
			return this;
		}
		
		public DecoratedFormat build()
		{
			// build() returns a copy, so later setter calls on this Builder do not change formats
			// already built.
			return new DecoratedFormat(f);
		}
	}
}
