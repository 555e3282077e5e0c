/*
 * Describes one named date format (type, width, decimal places, separator, year and name flags,
 * alignment and an optional nested TimeFormat) and converts it to and from a DateFormat XML
 * element. write checks the required values through validate before writing the attributes, then
 * nests the TimeFormat as a child element. read parses the attributes into a temporary instance
 * inside XmlUtils.extractElement, copies its fields onto this instance and validates again. The
 * Builder and the copy constructor make new top-level instances that share the TimeFormat and the
 * other referenced values with their source.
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
 * name, formatType, width, decimalPlaces and separator are required for writing and after reading;
 * alignment and timeFormat may be null.
 */
public class DateFormat implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

    protected String                  name;
    protected DateFormatType          formatType;
    /**
     * Boxed so that an unset value is null and can be caught by validate; write unboxes it only
     * after that check.
     */
    protected Integer                 width;
    protected Integer                 decimalPlaces;
    protected DateTimeUnitsSeparator  separator;
    /**
     * Primitive, so it defaults to false and cannot be missing once an object exists; read instead
     * requires the attribute to be present in the XML.
     */
    protected boolean                 twoDigitYear;
    protected boolean                 namesLocal;
    protected FormatAlignmentType     alignment;
    protected TimeFormat              timeFormat;


    public DateFormat() {
    }

    /**
     * Shallow copy that shares timeFormat with f; a null f gives an instance with every field
     * unset.
     */
    public DateFormat(DateFormat f) {
        if (f != null) {
            this.name          = f.name;
            this.formatType    = f.formatType;
            this.width         = f.width;
            this.decimalPlaces = f.decimalPlaces;
            this.separator     = f.separator;
            this.twoDigitYear  = f.twoDigitYear;
            this.namesLocal    = f.namesLocal;
            this.alignment     = f.alignment;
            this.timeFormat    = f.timeFormat;
        }
    }

    public String getName() {
        return name;
    }

    public DateFormatType getFormatType() {
        return formatType;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public DateTimeUnitsSeparator getSeparator() {
        return separator;
    }

    public boolean isTwoDigitYear() {
        return twoDigitYear;
    }

    public boolean isNamesLocal() {
        return namesLocal;
    }

    public FormatAlignmentType getAlignment() {
        return alignment;
    }

    public TimeFormat getTimeFormat() {
        return timeFormat;
    }


    @Override
    public void write(XMLStreamWriter xmlwriter) {
        // validate() runs before the start element is written. If a required value is missing, the
        // exception is thrown before anything is left on the writer.
        try {
            validate();
            xmlwriter.writeStartElement("DateFormat");
            xmlwriter.writeAttribute("name", name);
            xmlwriter.writeAttribute("formatType", formatType.getValue());
            // Unboxing here cannot fail, because validate has already rejected a null width or
            // decimalPlaces.
            xmlwriter.writeAttribute("width",  Integer.toString(width));
            xmlwriter.writeAttribute("decimalPlaces", Integer.toString(decimalPlaces));
            xmlwriter.writeAttribute("separator", separator.getValue());
            xmlwriter.writeAttribute("twoDigitYear", Boolean.toString(twoDigitYear));
            xmlwriter.writeAttribute("namesLocal", Boolean.toString(namesLocal));
             // Both flags are always written as true or false, but alignment appears only when
             // set.
             if (alignment != null) {
                 xmlwriter.writeAttribute("alignment", alignment.getValue());
            }
            // The nested TimeFormat must come after every attribute, because StAX accepts
            // attributes only directly after the start tag.
            XmlUtils.writeIfNotNull(xmlwriter, timeFormat);
            xmlwriter.writeEndElement();
        } catch (XMLStreamException e) {
               throw new DataModelException(new LocMsg(Messages.AEQJL0002E,
                        "DateFormat"), e);
        }
    }

    /**
     * Does nothing unless the reader is on a DateFormat start tag, so a call at any other position
     * returns silently and leaves this object as it was.
     */
    @Override
    public void read(XMLStreamReader reader) {
        if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DateFormat")) {
            try {
                DateFormat _dateFormat = XmlUtils.extractElement(reader, "DateFormat", new XmlUtils.ElementBuilder<DateFormat>() {
                    @Override
                    public DateFormat build(XMLStreamReader xmlReader) throws XMLStreamException {

                        // All attributes are read before nextTag, since attribute access is only
                        // valid while the reader is on the start tag.
                        String _name = xmlReader.getAttributeValue(null, "name");
                        String _formatType = xmlReader.getAttributeValue(null,"formatType");
                        String _width = xmlReader.getAttributeValue(null,"width");
                        String _decimalPlaces = xmlReader.getAttributeValue(null,"decimalPlaces");
                        String _separator = xmlReader.getAttributeValue(null,"separator");
                        String _twoDigitYear = xmlReader.getAttributeValue(null, "twoDigitYear");
                        String _namesLocal = xmlReader.getAttributeValue(null, "namesLocal");
                        String _alignment = xmlReader.getAttributeValue(null, "alignment");

                        // The two flags are required in the XML even though validate cannot check
                        // them; namesLocal is tested first, so with both missing the error names
                        // namesLocal.
                        if (_namesLocal == null) {
                            throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DataModel", "namesLocal"));
                        } else if (_twoDigitYear == null) {
                            throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "DataModel", "twoDigitYear"));
                        }
                        TimeFormat _timeFormat;
                        // Steps to the next tag; a TimeFormat start tag there is read and then
                        // stepped past, while any other tag leaves the format without a
                        // TimeFormat.
                        xmlReader.nextTag();
                        if ("TimeFormat".equalsIgnoreCase(xmlReader.getLocalName())) {
                            _timeFormat = new TimeFormat();
                            _timeFormat.read(xmlReader);
                            xmlReader.nextTag();
                        } else {
                            _timeFormat = null;
                        }

                        // Double-brace initialisation makes an anonymous subclass whose
                        // initialiser assigns the protected fields after the no-argument
                        // constructor; width="12" becomes 12, a missing or non-numeric width
                        // throws NumberFormatException, and any flag text other than true,
                        // ignoring case, parses as false.
                        return new DateFormat() {{
                            name = _name;
                            formatType = DateFormatType.fromString(_formatType);
                            width = Integer.parseInt(_width);
                            decimalPlaces = Integer.parseInt(_decimalPlaces);
                            separator = DateTimeUnitsSeparator.fromString(_separator);
                            twoDigitYear = Boolean.parseBoolean(_twoDigitYear);
                            namesLocal = Boolean.parseBoolean(_namesLocal);
                            alignment = FormatAlignmentType.fromString(_alignment);
                            timeFormat = _timeFormat;
                        }};
                    }
                });
                // Copied only after the whole element has parsed, so a parse failure leaves this
                // object's earlier values intact, and this stays a plain DateFormat rather than
                // the anonymous subclass.
                this.name          = _dateFormat.name;
                this.formatType    = _dateFormat.formatType;
                this.width         = _dateFormat.width;
                this.decimalPlaces = _dateFormat.decimalPlaces;
                this.separator     = _dateFormat.separator;
                this.twoDigitYear  = _dateFormat.twoDigitYear;
                this.namesLocal    = _dateFormat.namesLocal;
                this.alignment     = _dateFormat.alignment;
                this.timeFormat    = _dateFormat.timeFormat;
                validate();
            } catch (Exception e) {
                // Every failure, including the flag checks, number parse errors and validate, is
                // rewrapped as a DateFormat read error.
                throw new DataModelException(new LocMsg(Messages.AEQJL0003E,
                    "DateFormat"), e);
            }

        }
    }

    /**
     * Checks the required values in a fixed order and reports only the first missing one; e.g.
     * with name and formatType set but width and separator null, the message names width.
     */
    protected void validate() throws DataModelException {

        if(name == null) {
            throw new DataModelException(new LocMsg (Messages.AEQJL0004E, "DataModel", "name"));
        } else if(formatType == null) {
            throw new DataModelException(new LocMsg (Messages.AEQJL0004E, "DataModel", "formatType"));
        } else if(this.width == null) {
            throw new DataModelException(new LocMsg (Messages.AEQJL0004E, "DataModel", "width"));
        } else if(this.decimalPlaces == null) {
            throw new DataModelException(new LocMsg (Messages.AEQJL0004E, "DataModel", "decimalPlaces"));
        } else if(this.separator == null) {
            throw new DataModelException(new LocMsg (Messages.AEQJL0004E, "DataModel", "separator"));
        }
    }


    /**
     * Has the same value in every instance, so its place in toString, hashCode and equals never
     * tells two instances apart.
     */
    private final String pattern = "DateFormat named \"{0}\" requires a {1}.";


    @Override
    public String toString() {
        return "DateFormat [name=" + name + ", formatType=" + formatType + ", width=" + width
                + ", decimalPlaces=" + decimalPlaces + ", separator=" + separator
                + ", twoDigitYear=" + twoDigitYear + ", namesLocal=" + namesLocal + ", alignment="
                + alignment + ", timeFormat=" + timeFormat + ", pattern=" + pattern + "]";
    }


    @Override
    public int hashCode() {
        // 1231 and 1237 match Boolean.hashCode for the two flags; the fields combined are exactly
        // those compared in equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
        result = prime * result + ((decimalPlaces == null) ? 0 : decimalPlaces.hashCode());
        result = prime * result + ((formatType == null) ? 0 : formatType.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (namesLocal ? 1231 : 1237);
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((separator == null) ? 0 : separator.hashCode());
        result = prime * result + ((timeFormat == null) ? 0 : timeFormat.hashCode());
        result = prime * result + (twoDigitYear ? 1231 : 1237);
        result = prime * result + ((width == null) ? 0 : width.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DateFormat))
            return false;
        DateFormat other = (DateFormat) obj;
        // alignment, formatType and separator are compared by reference with != rather than with
        // equals.
        if (alignment != other.alignment)
            return false;
        if (decimalPlaces == null) {
            if (other.decimalPlaces != null)
                return false;
        }
        else if (!decimalPlaces.equals(other.decimalPlaces))
            return false;
        if (formatType != other.formatType)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (namesLocal != other.namesLocal)
            return false;
        if (pattern == null) {
            if (other.pattern != null)
                return false;
        }
        else if (!pattern.equals(other.pattern))
            return false;
        if (separator != other.separator)
            return false;
        if (timeFormat == null) {
            if (other.timeFormat != null)
                return false;
        }
        else if (!timeFormat.equals(other.timeFormat))
            return false;
        if (twoDigitYear != other.twoDigitYear)
            return false;
        if (width == null) {
            if (other.width != null)
                return false;
        }
        else if (!width.equals(other.width))
            return false;
        return true;
    }

    /**
     * Setters write straight into an internal instance without checks; build hands out a shallow
     * copy, so missing required values are only reported when the result is written.
     */
    public static class Builder {
        private DateFormat f = new DateFormat();
        public Builder setName (String name) {
            this.f.name = name;
            return this;
        }
        public Builder setFormatType(DateFormatType formatType) {
            this.f.formatType = formatType;
            return this;
        }
        public Builder setWidth(Integer width) {
            this.f.width = width;
            return this;
        }
        public Builder setDecimalPlaces(Integer decimalPlaces) {
            this.f.decimalPlaces = decimalPlaces;
            return this;
        }
        public Builder setSeparator(DateTimeUnitsSeparator separator) {
            this.f.separator = separator;
            return this;
        }
        public Builder setTwoDigitYear(boolean twoDigitYear) {
            this.f.twoDigitYear = twoDigitYear;
            return this;
        }
        public Builder setNamesLocal(boolean namesLocal) {
            this.f.namesLocal = namesLocal;
            return this;
        }
        public Builder setAlignment(FormatAlignmentType align) {
            this.f.alignment = align;
            return this;
        }
        public Builder setTimeFormat(TimeFormat timeFormat) {
            this.f.timeFormat = timeFormat;
            return this;
        }
        public DateFormat build() {
            return new DateFormat(this.f);
        }

    }
}
