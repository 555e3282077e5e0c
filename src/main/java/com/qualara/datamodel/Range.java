/*
 * Holds an optional minimum and maximum Number and converts them to and from a Range XML element
 * whose minValue and maxValue attributes appear only for non-null bounds. read checks that each
 * present attribute is numeric, then stores a Long when the text parses as one and a Double
 * otherwise. Either bound may be null. The nested Builder fills a private instance, and build
 * returns a copy made by the copy constructor.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.strings.StringUtils;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class that represents a numeric range.
 * 
 *
 */
public class Range implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
	
	protected Number minValue;
	protected Number maxValue;

	/**
	 * Public constructor
	 */
	public Range() {}
	
	/**
	 * Copy constructor
	 * @param r
	 */
	public Range(Range r) {
		// A null source leaves both bounds null.
		if (r != null) {			
			maxValue = r.maxValue;
			minValue = r.minValue;
		}
	}
	
	/**
	 * @return the minValue
	 */
	public Number getMinValue() {
		return minValue;
	}

	/**
	 * @return the maxValue
	 */
	public Number getMaxValue() {
		return maxValue;
	}	
	
	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {

		try {
			// Write open tag
			xmlwriter.writeStartElement("Range");

			// Write attributes
			XmlUtils.writeIfNotNull(xmlwriter, "minValue", minValue);
			XmlUtils.writeIfNotNull(xmlwriter, "maxValue", maxValue);
	
			// Close tag
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Range"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader) {
		
		// Check reader position
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Range")) {
			// Collect values
			String sMin = reader.getAttributeValue(null, "minValue");
			String sMax = reader.getAttributeValue(null, "maxValue");
			Double dMin = StringUtils.toDouble(sMin);
			Double dMax = StringUtils.toDouble(sMax);
			
			if ((sMin != null && dMin == null) || (sMax != null && dMax == null)) {
				// This is thrown before the try block, so it is not wrapped in AEQJL0003E, and the
				// reader stays on the start tag.
				throw new DataModelException(new LocMsg(Messages.AEQJL0007E, new Object[]{"Number for Range", "Non Number for Range"}));
			}
			
			// Prefer an integral value when the text parses as a long
			Long lMin = StringUtils.toLong(sMin);
			Long lMax = StringUtils.toLong(sMax);
			// A Long from toLong takes priority, otherwise the Double is used; when the attribute
			// was absent, both are null and the bound stays null.
			if (lMin != null) {
				minValue = lMin;
			} else {
				minValue = dMin;
			}
			if (lMax != null) {
				maxValue = lMax;	
			} else {
				maxValue = dMax;
			}
			try {
				// Moves past the Range start tag; only failures of this move are reported as
				// AEQJL0003E.
				reader.nextTag();
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Range"), e);
			}
		}
	}
	
	@Override
	public String toString() {
		return "Range [minValue=" + minValue + ", maxValue=" + maxValue + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((maxValue == null) ? 0 : maxValue.hashCode());
		result = prime * result + ((minValue == null) ? 0 : minValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Range))
			return false;
		Range other = (Range) obj;
		// Number.equals includes the runtime type, so a bound read as Long 10 does not equal one
		// built as Double 10.0.
		if (maxValue == null) {
			if (other.maxValue != null)
				return false;
		} else if (!maxValue.equals(other.maxValue))
			return false;
		if (minValue == null) {
			if (other.minValue != null)
				return false;
		} else if (!minValue.equals(other.minValue))
			return false;
		return true;
	}
	
	/**
	 * Builder that follows the Builder Pattern to construct a {@link Range} object.
	 * 
	 *
	 */
	public static class Builder {
		/**
		 * The builder's working instance; build copies it into a new Range each time.
		 */
		private Range r = new Range();
		
		public Builder setMinValue(Number minValue) {
			r.minValue = minValue;
			return this;
		}
		
		public Builder setMaxValue(Number maxValue) {
			r.maxValue = maxValue;
			return this;
		}
		
		public Range build() {
			return new Range(r);
		}
	}

}
