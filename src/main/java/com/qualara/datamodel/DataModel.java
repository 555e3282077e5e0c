/*
 * Holds the parts of a data model (field formats, field groups, record counts, fields, dataset
 * summaries and an optional meta-graph builder) and converts it to and from a DataModel XML
 * element over StAX. Writing goes through write, which emits the children in a fixed order;
 * toXmlString, asBinary and drain all serialise through it. Reading goes through fromXMLString,
 * optionally schema-validated first, into read, which finds the root tag and hands each child
 * element to parseItem. filterFields, map, withFields and Builder each produce a new model through
 * the copy constructor, so the results share every part with their source except the Fields they
 * replace.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.datamodel.validation.DataModelValidationException;
import com.qualara.datamodel.validation.DataModelValidationHelper;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.graph.PropertyGraph;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.AsBinary;
import com.qualara.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Instances are changed in place by read and fromXMLString, while filterFields, map and withFields
 * return new models and leave this one's fields as they were.
 */
public class DataModel implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>, AsBinary {
    /**
     * Used only by parseItem to report unrecognised child elements.
     */
    private static final Logger log = Logger.getLogger(DataModel.class);

    /**
     * Supplies a PropertyGraph for a given name; getMetaGraph calls build on every request without
     * storing the result.
     */
    public interface MetaGraphBuilder {
        PropertyGraph build(String name);
    }

    /**
     * Each part may be null; write omits null parts except fields, which it requires, and equals,
     * hashCode and toString treat null as an ordinary value.
     */
    protected FieldFormats      fieldFormats;
    protected FieldGroups       fieldGroups;
    protected RecordCounts      recordCounts;
    protected Fields            fields;
    protected DatasetSummaries  dataSummaries;
    /**
     * Neither written to XML nor part of equals or hashCode, so a model read into a fresh instance
     * has none, and two models differing only here compare equal.
     */
    protected MetaGraphBuilder  graphBuilder;

    public DataModel() {
    }

    /**
     * Shallow copy: the new model refers to the same part objects as in, so a later change inside
     * a shared part shows in both; a null in yields an empty model with every part null.
     */
    public DataModel(DataModel in) {
        if (in != null) {
            this.fields = in.fields;
            this.fieldFormats = in.fieldFormats;
            this.fieldGroups = in.fieldGroups;
            this.recordCounts = in.recordCounts;
            this.dataSummaries = in.dataSummaries;
            this.graphBuilder = in.graphBuilder;
        }
    }
    public MetaGraphBuilder getMetaGraphBuilder() {
        return graphBuilder;
    }
    /**
     * Returns null when no builder was set; otherwise passes the name to it.
     */
    public PropertyGraph getMetaGraph(String name) {
        return (graphBuilder != null) ? graphBuilder.build(name) : null;
    }

    /**
     * Keeps the fields for which predicate returns true, in their original order; e.g. fields [a,
     * b, c] with a predicate true only for b give a model whose Fields holds just [b]. fields must
     * be non-null, since the loop iterates it directly, and every other part is shared with this
     * model.
     */
    public DataModel filterFields(Function1<Field, Boolean> predicate) {
        DataModel dm = new DataModel(this);
        List<Field> fields = new ArrayList<Field>();
        for (Field f : dm.fields) {
             if (predicate.apply(f)) {
                 fields.add(f);
             }
        }
        dm.fields = new Fields(fields.toArray(new Field[fields.size()]));
        return dm;
    }

    /**
     * Applies transform to each field by index, so the result has as many fields as the source, in
     * the same positions; fields must be non-null, and whatever transform returns, null included,
     * goes into the array passed to Fields.
     */
    public DataModel map(Function1<Field, Field> transform) {
        DataModel dm = new DataModel(this);
        Field[] fields = new Field[dm.fields.getNumberOfFields()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = transform.apply(dm.fields.getField(i));
        }
        dm.fields = new Fields(fields);
        return dm;
    }

    /**
     * The new Fields comes from the two-argument Fields constructor given this model's Fields and
     * newFields; how the two are combined is decided there, and every other part is shared.
     */
    public DataModel withFields(Field... newFields) {
        DataModel dm = new DataModel(this);
        dm.fields = new Fields(this.fields, newFields);
        return dm;
    }

    public FieldFormats getFieldFormats() {
        return fieldFormats;
    }

    public FieldGroups getFieldGroups() {
        return fieldGroups;
    }

    public RecordCounts getRecordCounts() {
        return recordCounts;
    }

    public Fields getFields() {
        return fields;
    }

    public DatasetSummaries getDataSummaries() {
        return dataSummaries;
    }

    /**
     * Emits a whole document, declaration included, with children in the order FieldFormats,
     * FieldGroups, RecordCounts, Fields, DatasetSummaries; read accepts them in any order.
     */
    @Override
    public void write(XMLStreamWriter xmlwriter) {
        try {
            xmlwriter.writeStartDocument();
            xmlwriter.writeStartElement("DataModel");

            XmlUtils.writeIfNotNull(xmlwriter, fieldFormats);
            XmlUtils.writeIfNotNull(xmlwriter, fieldGroups);
            XmlUtils.writeIfNotNull(xmlwriter, recordCounts);
            // Fields is the one required part; by the time this throws, the start of the document
            // and the DataModel start tag have already gone to the writer, so the writer holds
            // partial output.
            if (fields == null) {
                throw new DataModelException(new LocMsg(
                        Messages.AEQJL0004E, "DataModel", "fields"));
            }
            fields.write(xmlwriter);
            XmlUtils.writeIfNotNull(xmlwriter, dataSummaries);

            xmlwriter.writeEndElement();
            xmlwriter.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new DataModelException(new LocMsg(Messages.AEQJL0002E,
                    "DataModel"), e);
        }
    }

    /**
     * Assigns each recognised child onto this instance; parts absent from the XML keep whatever
     * value this model already had.
     */
    @Override
    public void read(XMLStreamReader reader) {
        try {
            // Moves off START_DOCUMENT to the root start tag, since getLocalName is only valid on
            // element events.
            if (reader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                reader.nextTag();
            }
            boolean found = false;
            while (!found && reader.hasNext()) {
                // The name test ignores case and does not check whether the tag is a start or an
                // end tag.
                if (reader.getLocalName().equalsIgnoreCase("DataModel")) {
                    found = true;
                }
                else {
                    reader.nextTag();
                }
            }
            if (found) {

                // The loop ends only when the reader stands on a DataModel end tag, so parseItem
                // and the part readers must leave the reader within the child they consumed, not
                // past the root's end tag.
                while (!reader.getLocalName().equalsIgnoreCase("DataModel")
                        || !reader.isEndElement()) {
                    reader.nextTag();
                    // we can get start and end elements.  Here we only process start.
                    if (!reader.isEndElement()) {
                        parseItem(reader);
                    }
                }
            } else {
                // No DataModel tag was found; the message carries the name the reader stopped on.
                throw new DataModelException(
                        new LocMsg(Messages.AEQJL0007E, "DataModel", reader.getLocalName()));
            }
        } catch (XMLStreamException ex) {
            throw new DataModelException(new LocMsg(Messages.AEQJL0003E,
                    "DataModel"), ex);
        }

    }

    /**
     * Process an item found below Datamodel element.
     * If unrecognized, logged as a warning, but no failure.
     *
     * @param reader
     * @throws XMLStreamException
     */
    private void parseItem(XMLStreamReader reader) throws XMLStreamException {
        // Each branch reads into a fresh part and assigns it only after read returns, so a part
        // reader that throws leaves the existing field untouched; a repeated element replaces the
        // earlier one.
        if ("FieldFormats".equalsIgnoreCase(reader.getLocalName())) {
            FieldFormats ff = new FieldFormats();
            ff.read(reader);
            fieldFormats = ff;
        }
        else if ("FieldGroups".equalsIgnoreCase(reader.getLocalName())) {
            FieldGroups fg = new FieldGroups();
            fg.read(reader);
            fieldGroups = fg;
        }
        else if ("RecordCounts".equalsIgnoreCase(reader.getLocalName())) {
            RecordCounts rc = new RecordCounts();
            rc.read(reader);
            recordCounts = rc;
        }
        else if ("Fields".equalsIgnoreCase(reader.getLocalName())) {
            Fields f = new Fields();
            f.read(reader);
            fields = f;
        }
        else if ("DatasetSummaries".equalsIgnoreCase(reader.getLocalName())) {
            DatasetSummaries summaries = new DatasetSummaries();
            summaries.read(reader);
            dataSummaries = summaries;
        }
        else {
            // Unknown children are skipped whole, content included, so the loop in read continues
            // at the next sibling.
            log.warn("unknown DM attribute: " + reader.getLocalName());
            XmlUtils.skipElement(reader);
        }
    }

    // convenience methods - top level object to string/istream
    public String toXmlString() {
        // Uses a new StAX writer from the default XMLOutputFactory; any failure, including a
        // DataModelException from write, is rewrapped as a write error without a component name.
        try {
            StringWriter sw = XmlUtils.newXMLStringWriter();
            write(XMLOutputFactory.newInstance().createXMLStreamWriter(sw));
            return sw.toString();
        } catch (Exception e) {
            throw new DataModelException(new LocMsg(Messages.AEQJL0002E), e);
        }
    }

    @Override
    public InputStream asBinary() {
        try {
            // The bytes are the UTF-8 encoding of toXmlString; every Java platform supports UTF-8,
            // so the catch is not expected to run.
            return new ByteArrayInputStream(toXmlString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void drain(OutputStream out) {
        try {
            // writeUTF writes a two-byte length and then modified UTF-8, so the reading side must
            // use DataInputStream.readUTF, and a document whose encoding exceeds 65535 bytes fails
            // with UTFDataFormatException, rethrown as RuntimeException.
            new DataOutputStream(out).writeUTF(toXmlString());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Build DataModel from XML instance without full model validation.
     *
     * @param xml
     */
    public void fromXMLString(String xml) {
        fromXMLString(xml, false);
    }
    /**
     * Build DataModel from XML instance.
     *
     * @param xml
     * @param bValidate_DMSchema - set true for full model validation
     * prior to unmarshalling.
     */
    public void fromXMLString(String xml, boolean bValidate_DMSchema) {
        // Validation, when asked for, runs on the raw string before any part is assigned, so a
        // rejected document leaves this model unchanged; a failure during read can leave some
        // parts already replaced.
        try {
            if (bValidate_DMSchema) {
                DataModelValidationHelper.getInstance().validateDataModel(xml);
            }
            read(XmlUtils.newInputFactory().createXMLStreamReader(
                    new StringReader(xml)));
        } catch (DataModelValidationException dmve) { // don't wrap
            throw dmve;
        } catch (Exception e) {
            // Everything else, including a DataModelException already raised inside read, is
            // wrapped once more under the read message.
            throw new DataModelException(new LocMsg(Messages.AEQJL0003E), e);
        }
    }



    @Override
    public String toString() {
        // Lists every part except graphBuilder.
        return "DataModel [fieldFormats=" + fieldFormats + ", fieldGroups=" + fieldGroups
                + ", recordCounts=" + recordCounts + ", fields=" + fields
                + ", dataSummaries=" + dataSummaries + "]";
    }

    @Override
    public int hashCode() {
        // Combines the same five parts that equals compares, leaving out graphBuilder, so equal
        // models hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataSummaries == null) ? 0 : dataSummaries.hashCode());
        result = prime * result + ((fieldFormats == null) ? 0 : fieldFormats.hashCode());
        result = prime * result + ((fieldGroups == null) ? 0 : fieldGroups.hashCode());
        result = prime * result + ((fields == null) ? 0 : fields.hashCode());
        result = prime * result + ((recordCounts == null) ? 0 : recordCounts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof admits subclasses, so a subclass instance with the same parts compares equal
        // to a plain DataModel.
        if (!(obj instanceof DataModel))
            return false;
        DataModel other = (DataModel) obj;
        if (dataSummaries == null) {
            if (other.dataSummaries != null)
                return false;
        }
        else if (!dataSummaries.equals(other.dataSummaries))
            return false;
        if (fieldFormats == null) {
            if (other.fieldFormats != null)
                return false;
        }
        else if (!fieldFormats.equals(other.fieldFormats))
            return false;
        if (fieldGroups == null) {
            if (other.fieldGroups != null)
                return false;
        }
        else if (!fieldGroups.equals(other.fieldGroups))
            return false;
        if (fields == null) {
            if (other.fields != null)
                return false;
        }
        else if (!fields.equals(other.fields))
            return false;
        if (recordCounts == null) {
            if (other.recordCounts != null)
                return false;
        }
        else if (!recordCounts.equals(other.recordCounts))
            return false;
        return true;
    }

    /**
     * Collects parts on an internal model, and build hands out a shallow copy, so one builder can
     * produce several models and later setter calls do not change models already built.
     */
    public static class Builder {
        protected DataModel f = new DataModel();

        public Builder() {}
        /**
         * Starts from a shallow copy of in, including its meta-graph builder; a null in gives an
         * empty start.
         */
        public Builder(DataModel in) {
            f = new DataModel(in);
        }

        public Builder setMetaGraphBuilder(MetaGraphBuilder graphBuilder) {
            this.f.graphBuilder = graphBuilder;
            return this;
        }
        public Builder setFieldFormats(FieldFormats fieldFormats) {
            this.f.fieldFormats = fieldFormats;
            return this;
        }
        public Builder setFieldGroups(FieldGroups fieldGroups) {
            this.f.fieldGroups = fieldGroups;
            return this;
        }
        public Builder setRecordCounts(RecordCounts recordCounts) {
            this.f.recordCounts = recordCounts;
            return this;
        }
        public Builder setFields(Fields fields) {
            this.f.fields = fields;
            return this;
        }
        public Builder setDataSummaries(DatasetSummaries dataSummaries) {
            this.f.dataSummaries = dataSummaries;
            return this;
        }
        /**
         * No checks are made here; a model built without fields is rejected later by write.
         */
        public DataModel build() {
            return new DataModel(this.f);
        }
    }
}
