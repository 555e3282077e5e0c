/*
 * Keeps a set of stream components keyed by each component's own id, in the order they were added.
 * The map is filled either by the constructors or by read, which collects the "component" children
 * of a "components" element and lets each StreamComponent parse itself. write does the reverse: it
 * opens "components", has each component write itself in map order, then closes the element.
 * getIdOf finds the id of a component by matching its module id and component id, and equals and
 * hashCode depend only on the map contents.
 */
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Components implements Iterable<StreamComponent>, FormatWriter<XMLStreamWriter>,
                                   FormatReader<XMLStreamReader> {

  /**
   * Insertion order decides the order in which write emits components; putting an id that is
   * already present replaces the value but keeps its original position.
   */
  private final Map<String, StreamComponent> streamComponents = new LinkedHashMap<>();

  /**
   * Leaves the map empty so that read can fill it.
   */
  public Components() {
    // No op, used for parsing
  }

  public int getSize() {
    return streamComponents.size();
  }

  public Components(Iterable<StreamComponent> streamComponents) {
    // If two components share an id, the later one replaces the earlier.
    for (StreamComponent c : streamComponents)
      this.streamComponents.put(c.getId(), c);
  }

  public Components(StreamComponent... components) {
    this(Arrays.asList(components));
  }

  public StreamComponent getComponentById(String id) {
    return streamComponents.get(id);
  }

  /**
   * Scans linearly in insertion order and returns the id of the first component whose module id
   * and component id both match; returns null when nothing matches.
   */
  public String getIdOf(ComponentId entityId) {
    for (StreamComponent c : this) {
      if (c.getModuleId().equals(entityId.getModuleId())
          && c.getComponentId().equals(entityId.getComponentId())) {
        return c.getId();
      }
    }
    return null;
  }

  /**
   * Iterates the map's own values, so removing through this iterator removes the component from
   * this object.
   */
  public Iterator<StreamComponent> iterator() {
    return streamComponents.values().iterator();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Map.hashCode sums the entry hashes, so two instances holding the same components in a
    // different order hash and compare equal.
    result = prime * result + ((streamComponents == null) ? 0 : streamComponents.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof rather than a class check, so a subclass instance can equal a plain Components.
    if (!(obj instanceof Components))
      return false;
    Components other = (Components) obj;
    if (streamComponents == null) {
      if (other.streamComponents != null)
        return false;
    } else if (!streamComponents.equals(other.streamComponents))
      return false;
    return true;
  }
  
  @Override
  public String toString() {
    return "Components [streamComponents=" + streamComponents + "]";
  }

  @Override
  public void write(XMLStreamWriter xmlWriter) {
    try {
      xmlWriter.writeStartElement("components"); //$NON-NLS-1$
      for (StreamComponent sc : streamComponents.values()) {
        sc.write(xmlWriter);
      }
      xmlWriter.writeEndElement();
    } catch (XMLStreamException e) {
      // The stream error is kept as the cause and reported with a localized message naming the
      // "components" element.
      throw new AFException(new LocMsg(Messages.AEQAF0102E, "components"), e);
    }
  }

  @Override
  public void read(XMLStreamReader reader) {
    try {
      List<StreamComponent> components = XmlUtils.extractElements(reader,
          "components", "component", new XmlUtils.ElementBuilder<StreamComponent>() { //$NON-NLS-1$ //$NON-NLS-2$
            public StreamComponent build(XMLStreamReader xmlReader)
                throws XMLStreamException {
              StreamComponent sc = new StreamComponent();
              sc.read(xmlReader);
              return sc;
            }
          });
      // Entries are added to whatever the map already holds, so reading into a non-empty instance
      // merges, and a repeated id overwrites.
      for (StreamComponent sc : components) {
        streamComponents.put(sc.getId(), sc);
      }
    } catch (XMLStreamException e) {
      throw new AFException(new LocMsg(Messages.AEQAF0103E, "components"), e);
    }
  }
}
