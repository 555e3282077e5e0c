/*
 * Holds optional overall and per-field summaries and converts them to and from a DatasetSummaries
 * XML element with StAX. write emits the element with its children in a fixed order. read runs
 * only when the reader is on that start tag. It parses OverallSummaries and then FieldSummaries
 * through XmlUtils.extractElement and copies the result into this object. toXmlString and
 * fromXmlString wrap these two methods for whole strings, the Builder hands out shallow copies,
 * and failures surface as DataModelException with a localized message.
 */
package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.datamodel.validation.DataModelValidationException;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DatasetSummaries implements FormatWriter<XMLStreamWriter>,
		FormatReader<XMLStreamReader> {
	// optional
	protected OverallSummaries overallSummaries;
	protected FieldSummaries fieldSummaries;

	public DatasetSummaries() {

	}

	/**
	 * Shallow copy: the new object shares d's OverallSummaries and FieldSummaries instances rather
	 * than duplicating them, and a null d gives an object with both fields null.
	 */
	public DatasetSummaries(DatasetSummaries d) {
		if (d != null) {
			this.overallSummaries = d.overallSummaries;
			this.fieldSummaries = d.fieldSummaries;
		}
	}

	public OverallSummaries getOverallSummaries() {
		return overallSummaries;
	}

	public FieldSummaries getFieldSummaries() {
		return fieldSummaries;
	}

	/**
	 * Generates the DatasetSummaries element as an XML string.
	 */
	public String toXmlString() {
		try {
			StringWriter sw = XmlUtils.newXMLStringWriter();
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
			// Errors from write arrive already wrapped in DataModelException, and the catch below
			// wraps them once more under the same message key.
			write(xmlWriter);
			// The writer buffers; without a flush the string can come back empty.
			xmlWriter.flush();
			return sw.toString();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E), e);
		}
	}

	/**
	 * Instantiate a DatasetSummaries Object from a DatasetSummaries xml string.
	 */
	public static DatasetSummaries fromXmlString(String xml) {
		try {
			DatasetSummaries f = new DatasetSummaries();
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are switched off, so entity references in the input are not
			// resolved from outside the given string.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);
			XMLStreamReader reader = factory
					.createXMLStreamReader(new StringReader(xml));
			// nextTag skips the prolog, whitespace and comments and stops on the root start tag,
			// which read needs. If the root is not DatasetSummaries, read returns without change
			// and an object with both fields null comes back.
			reader.nextTag();
			f.read(reader);
			return f;
		} catch (DataModelValidationException dmve) {
			throw dmve;
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0003E), e);
		}
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("DatasetSummaries");
			// Children go out in the order read checks for them: OverallSummaries first, then
			// FieldSummaries.
			XmlUtils.writeIfNotNull(xmlwriter, overallSummaries);
			XmlUtils.writeIfNotNull(xmlwriter, fieldSummaries);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E,
					"DatasetSummaries"), e);
		}
	}

	@Override
	public void read(XMLStreamReader reader) {
		// Acts only when positioned on a DatasetSummaries start tag, with the name compared
		// ignoring case; otherwise both the reader and this object are left untouched.
		if (!reader.isStartElement()
				|| !reader.getLocalName().equalsIgnoreCase("DatasetSummaries"))
			return;
		try {
			// get just the <DatasetSummaries> element content
			DatasetSummaries _summaries = XmlUtils.extractElement(reader,
					"DatasetSummaries",
					new XmlUtils.ElementBuilder<DatasetSummaries>() {

						public DatasetSummaries build(XMLStreamReader xmlReader)
								throws XMLStreamException {
							xmlReader.nextTag(); // enter the
													// DatasetSummaries
													// element
							OverallSummaries _overallSummaries = null;
							FieldSummaries _fieldSummaries = null;
							if ("OverallSummaries".equalsIgnoreCase(xmlReader
									.getLocalName())) {
								_overallSummaries = new OverallSummaries();
								_overallSummaries.read(xmlReader);
								// Advances the reader so that the following check looks at what
								// comes after this child.
								xmlReader.nextTag();
							}

							if ("FieldSummaries".equalsIgnoreCase(xmlReader
									.getLocalName())) {
								_fieldSummaries = new FieldSummaries();
								_fieldSummaries.read(xmlReader);
								xmlReader.nextTag();
							}
							
							// an <OverallSummaries> element here means
							// more than one was given
							if ("OverallSummaries".equalsIgnoreCase(xmlReader
									.getLocalName()))
								throw new DataModelException(new LocMsg(
										Messages.AEQJL0009E,
										"OverallSummaries"));

							else {
								DatasetSummaries ds = new DatasetSummaries();
								ds.overallSummaries = _overallSummaries;
								ds.fieldSummaries = _fieldSummaries;
								return ds;

							}
						}
					});
			// Fields are assigned only after the whole element has been parsed, so a failure
			// inside the builder leaves this object as it was.
			overallSummaries = _summaries.overallSummaries;
			fieldSummaries = _summaries.fieldSummaries;

		} catch (Exception e) {
			// Every failure, including the AEQJL0009E thrown above, is rethrown wrapped under
			// AEQJL0002E.
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E,
					"DatasetSummaries"), e);
		}
	}

	@Override
	public String toString() {
		return "DatasetSummaries [overallSummaries=" + overallSummaries
				+ ", fieldSummaries=" + fieldSummaries + "]";
	}

	@Override
	public int hashCode() {
		// A null field contributes 0, which matches equals treating two nulls as equal.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldSummaries == null) ? 0 : fieldSummaries.hashCode());
		result = prime
				* result
				+ ((overallSummaries == null) ? 0 : overallSummaries.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DatasetSummaries))
			return false;
		DatasetSummaries other = (DatasetSummaries) obj;
		if (fieldSummaries == null) {
			if (other.fieldSummaries != null)
				return false;
		} else if (!fieldSummaries.equals(other.fieldSummaries))
			return false;
		if (overallSummaries == null) {
			if (other.overallSummaries != null)
				return false;
		} else if (!overallSummaries.equals(other.overallSummaries))
			return false;
		return true;
	}

	/**
	 * Setters write into one private instance, and build returns a shallow copy, so later setter
	 * calls do not change objects already built.
	 */
	public static class Builder {
		private DatasetSummaries f = new DatasetSummaries();

		public Builder() {

		}

		public Builder setOverallSummaries(OverallSummaries overallSummaries) {
			f.overallSummaries = overallSummaries;
			return this;
		}

		public Builder setFieldSummaries(FieldSummaries fieldSummaries) {
			f.fieldSummaries = fieldSummaries;
			return this;
		}

		public DatasetSummaries build() {
			return new DatasetSummaries(f);
		}
	}
}
