/*
 * Wraps StAX reading and writing so that a checked XMLStreamException becomes an ACException with
 * an export or parse message. Also writes whole XML documents into containers that hold a single
 * entry. writeXML2Container builds the container and opens one entry tagged with the given mime
 * type. It lets the exporter write the body between the start and end of the document, and it
 * closes the container whether or not writing succeeds. The PMML and StatXML variants fix the
 * container id, entry name and mime type.
 */
package com.qualara.ac.acxml;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.math.MissingValue;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helpers to read and write XML, and to write an XML document into a container.
 */
public class XMLHelper {

  /**
   * @return a UTF-8 XML writer on the stream
   */
  public static XMLStreamWriter newXMLStreamWriter(OutputStream os) {
    try {
      // This encoding has to match the one that writeStartDocument declares; otherwise the bytes
      // and the XML declaration would disagree.
      return XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
    } catch (XMLStreamException e) {
      throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
    }
  }

  /**
   * Move to the next start or end tag, skipping white space and comments
   * @return the event of the tag
   */
  public static int nextTag(XMLStreamReader reader) {
    try {
      return reader.nextTag();
    } catch (XMLStreamException e) {
      throw new ACException(e, ACMessages.XML_PARSE_ERROR);
    }
  }

  public static void writeAttributeIfNotEmpty(XMLStreamWriter writer, String name, String value)
      throws XMLStreamException {
    // A null string and an empty string both leave the attribute out, so no empty attribute is
    // ever written.
    if (value != null && !value.isEmpty()) {
      writer.writeAttribute(name, value);
    }
  }

  public static void writeAttributeIfNotMissing(XMLStreamWriter writer, String name, double value)
      throws XMLStreamException {
    // A missing value leaves the attribute out. Any other value is written with Double.toString,
    // which gives forms such as 1.0E10 for large numbers.
    if (!MissingValue.isMissing(value)) {
      writer.writeAttribute(name, Double.toString(value));
    }
  }

  /**
   * Write a document into a new container of one entry
   * @param exporter writes the document
   * @return the container, to be read
   */
  public static ReadableContainer writeXML2Container(ContainerService containerService,
      FormatWriter<XMLStreamWriter> exporter, String containerName, String entryName, MimeType mimeType) {
    // The same metadata, holding the mime type, is used for both the container and its entry.
    MetaData metaData = new MetaData(new Tuple2<String, String>("mime-type", mimeType.getMimeType()));
    WritableContainer container = containerService.buildContainer(containerName, metaData);
    container.open();
    try {
      OutputStream os = container.createEntry(new ContainerEntry(entryName, metaData));
      XMLStreamWriter writer = newXMLStreamWriter(os);
      // Order matters here. The XML declaration comes first and the exporter's body follows.
      // writeEndDocument then closes any elements left open, and the writer is closed before the
      // stream so its buffered output reaches the entry.
      writer.writeStartDocument("UTF-8", "1.0");
      exporter.write(writer);
      writer.writeEndDocument();
      writer.close();
      os.close();
    } catch (Exception e) {
      // Any failure, including one inside the exporter, is reported as an XML export error, and
      // the finally block still closes the container.
      throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
    } finally {
      container.close();
    }
    return container.asReadableContainer();
  }

  public static ReadableContainer writePMML2Container(ContainerService containerService,
      FormatWriter<XMLStreamWriter> exporter) {
    return writeXML2Container(containerService, exporter, ACConstants.CONTAINER_ID_PMML, "PMML.xml",
        MimeType.APPLICATION_VND_SPSS_PMML_XML);
  }

  public static ReadableContainer writeStatXML2Container(ContainerService containerService,
      FormatWriter<XMLStreamWriter> exporter) {
    return writeXML2Container(containerService, exporter, ACConstants.CONTAINER_ID_STATXML, "StatXML.xml",
        MimeType.APPLICATION_VND_SPSS_STAT_XML);
  }
}
