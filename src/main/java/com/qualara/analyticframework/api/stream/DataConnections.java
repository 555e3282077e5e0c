/*
 * A Connections variant whose XML is wrapped in a "dataflow" element. connect returns
 * DataConnections, so chained calls keep the subtype, and read checks the current element name
 * without regard to case before delegating to the base parser.
 */
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.collections.IterableUtils;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DataConnections extends Connections implements 
    FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

  public DataConnections() {
    super();
  }
  
  public DataConnections(Connections c) {
    super(c);
  }

  @Override
  public DataConnections connect(String source, Set<String> dest) {
    // Copies this instance and adds the links to the copy, leaving the original unchanged.
    DataConnections c = new DataConnections(this);
    c.mapSourceWithDests(source, dest, c);
    return c;
  }

  @Override
  public DataConnections connect(String source, String dest) {
    return connect(source, IterableUtils.asSet(dest));
  }
  
  @Override
  public void write(XMLStreamWriter xmlWriter) {
    try {
      xmlWriter.writeStartElement("dataflow"); //$NON-NLS-1$
      super.write(xmlWriter);
      xmlWriter.writeEndElement();
    } catch (XMLStreamException e) {
      throw new AFException(new LocMsg(Messages.AEQAF0102E, "dataflow"));
    }
  }

  @Override
  public void read(XMLStreamReader reader) {
    try {
      // The reader must be positioned on the start tag; on any other event the call fails and the
      // catch below turns that into the read error.
      String name = reader.getLocalName(); 
      if (!name.equalsIgnoreCase("dataflow")) {
        //We should throw an exception if we see a different tag
        throw new AFException(new LocMsg(Messages.AEQAF0103E, "dataflow"));
      }
      super.read(reader);
    } catch (Exception e) {
      throw new AFException(new LocMsg(Messages.AEQAF0103E, "dataflow"));
    }
  }

}
