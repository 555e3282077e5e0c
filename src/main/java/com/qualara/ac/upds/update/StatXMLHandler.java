/*
 * Reads dataset summaries and record counts from an XML entry in a container. handler opens the
 * container and picks the entry with the statistics XML MIME type, or else the first name in its
 * entry set. It streams that entry through extracte, which fills the two fields returned by the
 * getters. handler must run before the getters, which otherwise return null; the stream and
 * container are closed afterwards.
 */
package com.qualara.ac.upds.update;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class StatXMLHandler {
    private static final Logger log = Logger.getLogger(StatXMLHandler.class);
    private ReadableContainer inputContainer = null;
    private DatasetSummaries datasetSummaies = null;
    private RecordCounts recordCounts = null;

    public StatXMLHandler(final ComponentContext context, final ReadableContainer inputContainer) {
        this.inputContainer = inputContainer;
    }

    /**
     * Pulls tags with a StAX reader until both a DatasetSummaries and a RecordCounts start element
     * have been read, in either order. Each object's read method consumes its own element from the
     * reader.
     */
    protected void extracte(InputStream inputStream) throws XMLStreamException {
        XMLStreamReader reader = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // do not resolve external entities from the input document
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            reader = factory.createXMLStreamReader(inputStream);
        } catch (Exception e) {
            // Any failure while creating the reader, including an unsupported factory property, is
            // reported as missing statistics XML.
            throw new ACException(e, ACMessages.STATXML_NOT_EXISTING);
        }

        boolean isDSDone = false;
        boolean isRCDone = false;
        int ievent = 0;
        String stag = null;

        try {
        XMLHelper.nextTag(reader);
        while (!(isDSDone && isRCDone)) {
            ievent = reader.nextTag();
            stag = reader.getLocalName();

            // If this element appears again before RecordCounts has been found, it is read again
            // and replaces the earlier summaries.
            if ((ievent == XMLStreamConstants.START_ELEMENT) && (stag.equals("DatasetSummaries"))) {
                datasetSummaies = new DatasetSummaries();
                datasetSummaies.read(reader);
                isDSDone = true;
            }

            if ((ievent == XMLStreamConstants.START_ELEMENT) && (stag.equals("RecordCounts"))) {
                recordCounts = new RecordCounts();
                recordCounts.read(reader);
                isRCDone = true;
            }
        }

        } finally {
            // The reader is closed on every path, including when an exception is thrown.
            reader.close();
        }

    }

    public void handler() {
        log.debug("[upds statxmlhandler] readDatasetSummaries() Enter");
        InputStream inputStream = null;
        try {
            inputContainer.open();
            final Set<String> entrySet = inputContainer.getEntriesSet();
            ContainerReadEntry entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML
                    .getMimeType());
            // Fallback when no entry matches the MIME type: the entry for the first name from the
            // entry set's iterator, whose order depends on the set's implementation. An empty
            // container leaves entry null.
            if (null == entry) {
                String key = null;
                final Iterator<String> keyIter = entrySet.iterator();
                if (keyIter.hasNext()) {
                    key = keyIter.next();
                    entry = inputContainer.getEntry(key);
                }
            }

            if (null == entry) {
                log.error("PIPMMLHandler - the input PMML is not found.");
                throw new ACException(ACMessages.PMML_NOT_EXISTING);
            }
            inputStream = entry.getData();
            extracte(inputStream);
        } catch (ACException e) {
            // ACExceptions, including the not-found one above and any from extracte, are wrapped
            // under the export error message, as are stream errors.
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        } finally {
            // Closed on every path, after a successful read or an error.
            IOUtils.close(inputStream, inputContainer);
        }
        log.debug("[upds statxmlhandler] readDatasetSummaries() Exit");
    }

    /**
     * Null until handler has read a DatasetSummaries element.
     */
    public DatasetSummaries getDatasetSummaries() {
        return datasetSummaies;
    }

    /**
     * Null until handler has read a RecordCounts element.
     */
    public RecordCounts getRecordCounts() {
        return recordCounts;
    }

}
