package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.ComponentProvider;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** 
 * A representation of the execution of a stream that consists of a number of stream components that consume and/or
 * produce in memory data (RecordChannels and/or ContainerChannels). 
 * 
 * This class also acts a presentation layer into the execution of a list of components. This is so that data
 * can be fed into the execution by the application.
 */
public class ExecutionStream implements FormatWriter<XMLStreamWriter>,FormatReader<XMLStreamReader> {

	protected Components components;

	protected DataConnections dataConnections;

	protected ContainerConnections containerConnections;

	// Record data fed from the application into the components of the stream, keyed by id.
	protected IdMapping<TraversableBuilder<RecordChannel>> applicationInputData;

	protected IdMapping<ContainerChannel> applicationInputContainers;

	// Optional name for this execution stream.
	protected String name;

	public ExecutionStream() {
	}

	/** 
	 * Copies the given ExecutionStream.
	 * @param cb the ExecutionStream to clone.
	 */
	public ExecutionStream(ExecutionStream cb) {
		// Only references are copied: the new stream shares components, connections and input
		// mappings with cb. Null connections in cb are replaced with empty ones here, and ids are
		// checked again.
		this(cb.components, cb.dataConnections, cb.containerConnections);
		
		this.applicationInputData = cb.applicationInputData;
		this.applicationInputContainers = cb.applicationInputContainers;
		this.name = cb.name;
	}
	
	/** 
	 * Constructor for a complete ExecutionStream 
	 * @param components The StreamComponents to execute.
	 * @param dConnect Describes the record data connections between the components (may be null).
	 * @param oConnect Describes the container connections between the components (may be null).
	 */
	public ExecutionStream(Components components, 
			DataConnections dConnect, ContainerConnections oConnect) {

		this.components = components;
		// Null connections become empty ones, so write() and canProduceRecords() can rely on them
		// after this constructor.
		dataConnections = (dConnect == null ? new DataConnections():dConnect);
		containerConnections = (oConnect == null ? new ContainerConnections():oConnect);
		// Throws AFException if a connection names an id other than "application" that matches no
		// component; a null components argument fails here unless both connection sets are empty.
		checkIds(components, dataConnections);
		checkIds(components, containerConnections);
	}
	
	
	public ExecutionStream(String name, Components components, 
			DataConnections dConnect, ContainerConnections oConnect) {
		this(components,dConnect,oConnect);
		this.name = name;
	}
	
	/**
	 * The components parameter is not used; validateIds looks ids up in the field, so the field
	 * must already be set.
	 */
	private void checkIds(Components components, Connections connections) {
		// if build checks are not used, may be null
		if (connections != null) { 
			// Both input and output keys are checked, so a dangling id on either side of a
			// connection is rejected.
			validateIds(connections.inputs.keySet());
			validateIds(connections.outputs.keySet());
		}
	}


	/** 
	 * Validate the ids in a set of Connections 
	 * @param ids the ids to validate 
	 * @throws AFException if an id other than "application" matches no component
	 */
	private void validateIds(Set<String> ids) {
		
		for (String id: ids) {
			
			// "application" stands for the application, not for a component of the stream
			if (id.equals("application")) continue; 

			// Lookup is against the components field, not a parameter, so callers must assign the
			// field first.
			StreamComponent c = components.getComponentById(id);
			
			if (c == null) {
				throw new AFException(Messages.AEQAF0108E, id);
			}
		}
	}
	
	public String getName() {
		return name;
	}

	public Components getComponents() {
		return components;
	}
	
	public Connections getDataConnections() {
		return dataConnections;
	}

	public Connections getContainerConnections() {
		return containerConnections;
	}

	/** 
	 * @return an IdMapping from name to the channels associated for the ExecutionStream  
	 * Note that this can be null!
	 */
	public IdMapping<TraversableBuilder<RecordChannel>> getApplicationInputData() {
		return applicationInputData;
	}
	
	
	/** 
	 * @return an IdMapping from name to the channels associated for the ExecutionStream  
	 * Note that this can be null!
	 */
	public IdMapping<ContainerChannel> getApplicationInputContainers() {
		return applicationInputContainers;
	}

	

	/**
	 * Name is left out of hashCode and equals, so two streams differing only by name are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicationInputContainers == null) ? 0
						: applicationInputContainers.hashCode());
		result = prime
				* result
				+ ((applicationInputData == null) ? 0 : applicationInputData
						.hashCode());
		result = prime * result
				+ ((components == null) ? 0 : components.hashCode());
		result = prime
				* result
				+ ((containerConnections == null) ? 0
						: containerConnections.hashCode());
		result = prime
				* result
				+ ((dataConnections == null) ? 0 : dataConnections.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ExecutionStream))
			return false;
		ExecutionStream other = (ExecutionStream) obj;
		if (applicationInputContainers == null) {
			if (other.applicationInputContainers != null)
				return false;
		} else if (!applicationInputContainers
				.equals(other.applicationInputContainers))
			return false;
		if (applicationInputData == null) {
			if (other.applicationInputData != null)
				return false;
		} else if (!applicationInputData.equals(other.applicationInputData))
			return false;
		if (components == null) {
			if (other.components != null)
				return false;
		} else if (!components.equals(other.components))
			return false;
		if (containerConnections == null) {
			if (other.containerConnections != null)
				return false;
		} else if (!containerConnections.equals(other.containerConnections))
			return false;
		if (dataConnections == null) {
			if (other.dataConnections != null)
				return false;
		} else if (!dataConnections.equals(other.dataConnections))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ExecutionStream [components=" + components
				+ ", dataConnections=" + dataConnections
				+ ", containerConnections=" + containerConnections
				+ ", applicationInputData=" + applicationInputData
				+ ", applicationInputContainers="
				+ applicationInputContainers + "]";
	}

	@Override
	public void write(XMLStreamWriter xmlWriter) {
		try {
			// The required-member checks come after the start element is written, so a failure
			// leaves a partial document in the writer.
			xmlWriter.writeStartDocument();
			// start element "execution"
			xmlWriter.writeStartElement("execution");
			if (null == components) {
				throw new AFException(new LocMsg(Messages.AEQAF0104E,"components"));
			}
			if (null == dataConnections) {
				throw new AFException(new LocMsg(Messages.AEQAF0104E,"dataConnections"));
			}
			if (null == containerConnections) {
				throw new AFException(new LocMsg(Messages.AEQAF0104E,"containerConnections"));
			}
			// Order here must match read(): components, dataflow, then containersflow.
			components.write(xmlWriter);
			dataConnections.write(xmlWriter);
			containerConnections.write(xmlWriter);
			
			// write end element "execution"
			xmlWriter.writeEndElement();

			xmlWriter.writeEndDocument();
			
		}  catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E,"execution"),e);
		}
	}

	@Override
	public void read(XMLStreamReader reader) {

		try {
			
			// The reader must be positioned before the document root; a reader already on a start
			// element is rejected, so this cannot read an "execution" element nested in a larger
			// document.
			if (reader.isStartElement()) {
				throw new AFException(new LocMsg(Messages.AEQAF0106E,"execution"));
			}
			
			// nextTag skips whitespace and comments but throws XMLStreamException on other text,
			// which is reported as AEQAF0103E.
			reader.nextTag();
			
			if (!"execution".equals(reader.getLocalName())) {
				throw new AFException(new LocMsg(Messages.AEQAF0107E,"execution",reader.getLocalName()));
			}
			
			// Load the components 
			reader.nextTag();
			
			if (!"components".equals(reader.getLocalName())) {
				throw new AFException(new LocMsg(Messages.AEQAF0107E,"components",reader.getLocalName()));
			}
			
			components = new Components();
			components.read(reader);
			// Moves past the end of the components element to the next sibling, which must be
			// "dataflow".
			reader.nextTag();
			
			// load the dataflow 
			if (!"dataflow".equals(reader.getLocalName())) {
				throw new AFException(new LocMsg(Messages.AEQAF0107E,"dataflow",reader.getLocalName()));
			}			
			dataConnections = new DataConnections();
			dataConnections.read(reader);
			reader.nextTag();
			
			if (!"containersflow".equals(reader.getLocalName())) {
				throw new AFException(new LocMsg(Messages.AEQAF0107E,"containersflow",reader.getLocalName()));
			}
			
			containerConnections = new ContainerConnections();
			// Reading stops inside the containersflow content; the closing "execution" tag and end
			// of document are not consumed.
			containerConnections.read(reader);
			
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0103E,"execution"),e);
		}
		
		// Ids are checked only after all three sections are parsed, since the connections refer to
		// components read earlier.
		checkIds(components, dataConnections);
		checkIds(components, containerConnections);

	}

	/** 
	 * @return the set of ids of all components in the stream that implement the MultiDataPass interface
	 * @param provider A component provider 
	 */
	public Set<String> getMultiDataPassIds(ComponentProvider provider) {
		// LinkedHashSet keeps the ids in component order and drops duplicate ids.
		Set<String> res = new LinkedHashSet<String>();
		Components components = getComponents();
		if (components != null) {
			for(StreamComponent sc: getComponents()) {
				// A component the provider cannot resolve yields null, which fails instanceof and
				// is skipped.
				AnalyticComponent ac = provider.getComponent(sc.getModuleId(), sc.getComponentId());
				if (ac instanceof MultiDataPass) {
					res.add(sc.getId());
				}
			}
		}
		return res;
	}
	
	public String toXmlString() {
		try {
			StringWriter sw = XmlUtils.newXMLStringWriter();
			write(XMLOutputFactory.newInstance().createXMLStreamWriter(sw));
			return sw.toString();
		} catch (AFException afe) {
			throw afe;
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E,"execution"),e);
		}
	}
	
	public void fromXMLString(String xml) {
		try {
			// A new factory per call, so these settings affect no other reader in the process.
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// no DTDs or external entities in the parsed XML
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			read(factory.createXMLStreamReader(new StringReader(xml)));
		} catch (AFException afe) {
			throw afe;  
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0103E,"execution"),e);
		}
	}

	/**
	 * Check if this Execution Stream can produce any records. The stream cannot produce any records if none of 
	 * the terminal nodes are capable of producing records.
	 * 
	 * @param cProv - Component provider
	 * @return true if there are terminal node(s) able to produce records.
	 */
	public boolean canProduceRecords(ComponentProvider cProv){
		// Assumes data connections are present and every terminal id matches a component; a
		// Builder-made stream with null connections or a terminal named "application" makes this
		// throw NullPointerException.
		Set<String> terminalNodes = getDataConnections().getTerminalNodes();
		
		for( String id: terminalNodes ){
			StreamComponent comp = getComponents().getComponentById(id);
			// One RecordProducer among the terminal nodes is enough; an empty terminal set gives
			// false.
			AnalyticComponent ac = cProv.getComponent(comp.getModuleId(), comp.getComponentId());
			if( ac instanceof RecordProducer ){
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Builder
	 */
	public static class Builder{
		
		/**
		 * Setters change this instance in place; build() returns a copy, so later setter calls do
		 * not affect streams already built.
		 */
		private ExecutionStream f = new ExecutionStream();
		
		public Builder() {}
		
		public Builder(ExecutionStream f) {
			this.f = new ExecutionStream(f);
		}
		
		public Builder setComponents(Components components) {
			f.components = components;
			return this;
		}


		public Builder setDataConnections(DataConnections dataConnections) {
			f.dataConnections = dataConnections;
			return this;
		}


		public Builder setContainerConnections(
				ContainerConnections containerConnections) {
			f.containerConnections = containerConnections;
			return this;
		}


		public Builder setApplicationInputData(
				IdMapping<TraversableBuilder<RecordChannel>> applicationInputData) {
			f.applicationInputData = applicationInputData;
			return this;
		}

		/**
		 * This adds another IdMapping for the application input data being passed into the graph.
		 * @param id - The input data ID
		 * @param channels - One or more RecordChannels to be assigned to the input data ID.
		 * @return This builder.
		 */
		public Builder setApplicationInputData(String id, RecordChannel... channels){
			// Each call wraps the current mapping in a new IdMapping, so earlier ids are kept and
			// the previous mapping object is left as it was.
			f.applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>(f.applicationInputData).associate(id, AFUtils.toTraversableBuilder(channels));
			return this;
		}

		/**
		 * This adds a new channel IdMapping for container data being passed into the graph.
		 * @param id - The input data ID
		 * @param channel - The ContainerChannel to be assigned to the input data ID.
		 * @return This builder.
		 */
		public Builder setApplicationInputContainers(String id, ContainerChannel channel){
			f.applicationInputContainers = new IdMapping<ContainerChannel>(f.applicationInputContainers).associate(id, channel);
			return this;
		}

		public Builder setApplicationInputContainers(IdMapping<ContainerChannel> applicationInputContainers) {
			f.applicationInputContainers = applicationInputContainers;
			return this;
		}
		
		public Builder setName(String name) {
			f.name = name;
			return this;
		}
		
		public ExecutionStream build() {
			// The copy constructor validates ids and fills in empty connections, so build() throws
			// AFException on unknown ids.
			return new ExecutionStream(f);
		}
	}
}
