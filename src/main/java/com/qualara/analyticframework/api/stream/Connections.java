/*
 * Models directed links between node ids as two mirrored adjacency maps, outputs from a source to
 * its targets and inputs from a target to its sources, plus a set of nodes linked to the reserved
 * target "application". Links arrive either through connect, which copies the current instance and
 * adds the new links only to the copy, or through read, which parses "connect" elements with
 * comma-separated from and to lists and feeds them to fromConnections. Start, terminal and output
 * nodes are derived from the key sets of the two maps. write emits one "connect" element per
 * source in outputs and one per node in intermediateOutputs.
 */
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.collections.IterableUtils;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * A class to represent the connections between one node and another in a stream. It is meant to
 * allow the modeling of an acyclic directed graph.
 */
public class Connections implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {
  private static Logger log = Logger.getLogger(Connections.class);

  // Map for organizing the connections
  protected Map<String, Set<String>> outputs = new LinkedHashMap<String, Set<String>>();
  /**
   * Mirrors outputs: a link from a to b is stored both as outputs[a] containing b and as inputs[b]
   * containing a.
   */
  protected Map<String, Set<String>> inputs = new LinkedHashMap<String, Set<String>>();
  /**
   * Nodes linked to "application"; such a link is recorded here only and never appears in outputs
   * or inputs.
   */
  protected Set<String> intermediateOutputs = new LinkedHashSet<String>();

  public Connections() {
  }

  /**
   * Copies each set rather than sharing it, so a later connect on the copy cannot change the
   * source instance.
   */
  public Connections(Connections c) {
    copyInto(c.inputs, inputs);
    copyInto(c.outputs, outputs);
    intermediateOutputs.addAll(c.intermediateOutputs);
  }

  // Copies each set so that the copy does not share mutable state with the source
  private static void copyInto(Map<String, Set<String>> source, Map<String, Set<String>> target) {
    for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
      Set<String> value = entry.getValue();
      target.put(entry.getKey(), value == null ? null : new LinkedHashSet<String>(value));
    }
  }
  
  /**
   * Expands each parsed element into the cross product of its lists: from "a,b" to "c,d" yields
   * the four links a→c, a→d, b→c and b→d.
   */
  protected void fromConnections(Collection<Connection> nodes) {
    for (Connection con : nodes) {
      for (String from : con.getFrom()) {
        for (String to : con.getTo()) {
          if (to.equals("application")) {
            intermediateOutputs.add(from);
          } else {
            mapify(outputs, from, to);
            mapify(inputs, to, from);
          }
        }
      }
    }
  }

  /**
   * Returns a new instance holding the old links plus the new ones and leaves this one unchanged,
   * so calls are chained on the returned value.
   */
  public Connections connect(String source, Set<String> dest) {
    Connections newRoute = new Connections(this);
    mapSourceWithDests(source, dest, newRoute);
    return newRoute;
  }

  /**
   * Writes only into newRoute; when the source is "application", nothing is added and only a
   * warning is logged.
   */
  protected void mapSourceWithDests(String source, Set<String> dest, Connections newRoute) {
    if (source.equals("application")) {
      log.warn("Cannot have a connection from 'application' to node.");
    } else {
      for (String id : dest) {
        if (id.equals("application")) {
          newRoute.intermediateOutputs.add(source);
          continue;
        }
        newRoute.mapify(newRoute.outputs, source, id);
        newRoute.mapify(newRoute.inputs, id, source);
      }
    }
  }

  public Connections connect(String source, String dest) {
    return connect(source, IterableUtils.asSet(dest));
  }
  
  /**
   * Creates the set on first use for an id; after that a null item is not added.
   */
  private void mapify(Map<String, Set<String>> map, String id, String item) {
    Set<String> elem = map.get(id);
    if (elem == null) {
      map.put(id, IterableUtils.asSet(item));
    } else {
      if (item != null) {
        elem.add(item);
      }
    }
  }

  /**
   * Returns the stored set itself, so changes made through it alter this object; returns null when
   * the id has no outgoing links.
   */
  public Set<String> getOutputs(String id) {
    return outputs.get(id);
  }

  public Set<String> getInputs(String id) {
    Set<String> list = inputs.get(id);
    return (list != null) ? Collections.unmodifiableSet(list) : null;
  }

  /**
   * A terminal node has incoming links but no outgoing ones: for a→b and b→c, the input keys {b,
   * c} minus the output keys {a, b} give {c}.
   */
  public Set<String> getTerminalNodes() {
    Set<String> terminals = new LinkedHashSet<String>();
    Set<String> outs = outputs.keySet();
    for (String in : inputs.keySet()) {
      if (!outs.contains(in)) {
        terminals.add(in);
      }
    }
    return Collections.unmodifiableSet(terminals);
  }
  
  /**
   * Output nodes are the nodes linked to "application" followed by the terminal nodes, with
   * duplicates dropped.
   */
  public Set<String> getOutputNodes() {
    Set<String> out = new LinkedHashSet<String>();
    out.addAll(intermediateOutputs);
    out.addAll(getTerminalNodes());
    return Collections.unmodifiableSet(out);
  }

  /**
   * Returns the live set, not a copy.
   */
  public Set<String> getIntermediateOutputs() {
    return intermediateOutputs;
  }

  /**
   * A start node has outgoing links but no incoming ones: for a→b and b→c this gives {a}. When no
   * such node exists, for example when every link goes to "application", the nodes linked to
   * "application" are returned instead.
   */
  public Set<String> getStartNodes() {
    Set<String> terminals = new LinkedHashSet<String>();
    Set<String> ins = inputs.keySet();
    for (String out : outputs.keySet()) {
      if (!ins.contains(out)) {
        terminals.add(out);
      }
    }
    if (terminals.isEmpty()) {
      terminals.addAll(intermediateOutputs);
    }
    return Collections.unmodifiableSet(terminals);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((inputs == null) ? 0 : inputs.hashCode());
    result = prime * result + ((intermediateOutputs == null) ? 0 : intermediateOutputs.hashCode());
    result = prime * result + ((outputs == null) ? 0 : outputs.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Connections))
      return false;
    Connections other = (Connections) obj;
    if (inputs == null) {
      if (other.inputs != null)
        return false;
    } else if (!inputs.equals(other.inputs))
      return false;
    if (intermediateOutputs == null) {
      if (other.intermediateOutputs != null)
        return false;
    } else if (!intermediateOutputs.equals(other.intermediateOutputs))
      return false;
    if (outputs == null) {
      if (other.outputs != null)
        return false;
    } else if (!outputs.equals(other.outputs))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "Connections [outputs=" + outputs + ", inputs=" + inputs + ", intermediateOutputs="
        + intermediateOutputs + "]";
  }

  /**
   * Holds the split from and to lists of one parsed "connect" element until fromConnections
   * expands them into links.
   */
  protected class Connection {
    private final String[] from;
    private final String[] to;

    public Connection(String[] from, String[] to) {
      this.from = from;
      this.to = to;
    }

    public String[] getFrom() {
      return from;
    }

    public String[] getTo() {
      return to;
    }


    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(from);
      result = prime * result + Arrays.hashCode(to);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Connection other = (Connection) obj;
      if (!Arrays.equals(from, other.from))
        return false;
      if (!Arrays.equals(to, other.to))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "Connection [from=" + Arrays.toString(from) + ", to=" + Arrays.toString(to) + "]";
    }

  }

  public void read(XMLStreamReader reader) {
    try {
      List<Connection> dataConnections = XmlUtils.extractElements(reader,
          "connect", new XmlUtils.ElementBuilder<Connection>() {
            public Connection build(XMLStreamReader xmlReader)
                throws XMLStreamException {
              String from = xmlReader.getAttributeValue(null, "from");
              String to = xmlReader.getAttributeValue(null, "to");

              // A missing attribute fails the read with a localized message naming the element and
              // the attribute.
              if (null == from) {
                throw new AFException(new LocMsg(Messages.AEQAF0100E, "connect", "from")); //$NON-NLS-1$ //$NON-NLS-2$
              }
              if (null == to) {
                throw new AFException(new LocMsg(Messages.AEQAF0100E, "connect", "to")); //$NON-NLS-1$ //$NON-NLS-2$
              }

              // Splits on commas and drops the whitespace around them, so "a , b" becomes ["a",
              // "b"].
              String[] froms = from.split("\\s*,\\s*"); //$NON-NLS-1$
              String[] tos = to.split("\\s*,\\s*"); //$NON-NLS-1$

              return new Connection(froms, tos);
            }
          });
      // Adds the parsed links to the existing maps instead of replacing them.
      fromConnections(dataConnections);
    } catch (XMLStreamException e) {
      throw new AFException(new LocMsg(Messages.AEQAF0103E, "dataflow"));
    }
  }

  public void write(XMLStreamWriter xmlWriter) {
    try {
      for (Map.Entry<String, Set<String>> entry : outputs.entrySet()) {
        xmlWriter.writeStartElement("connect"); //$NON-NLS-1$
        xmlWriter.writeAttribute("from", entry.getKey()); //$NON-NLS-1$
        xmlWriter.writeAttribute("to", IterableUtils.mkString(entry.getValue())); //$NON-NLS-1$
        xmlWriter.writeEndElement();
      }
      // Links to "application" are written as separate elements, so reading the output back routes
      // them into intermediateOutputs again.
      for (String entry : intermediateOutputs) {
        xmlWriter.writeStartElement("connect"); //$NON-NLS-1$
        xmlWriter.writeAttribute("from", entry); //$NON-NLS-1$
        xmlWriter.writeAttribute("to", "application"); //$NON-NLS-1$
        xmlWriter.writeEndElement();
      }
    } catch (XMLStreamException e) {
      throw new AFException(new LocMsg(Messages.AEQAF0102E, "dataflow"));
    }
  }

}
