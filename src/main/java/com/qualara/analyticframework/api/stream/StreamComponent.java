/*
 * Holds one entry of an execution stream: its id within the stream, the module and component ids
 * that name the analytic component, its parameters and a flag for caching output. It also turns
 * that entry to and from an XML "component" element. Writing checks that the three ids are set,
 * writes them as attributes, adds cacheOutput only when true, then hands the nested element to
 * Parameters.write. Reading takes the attributes first, moves to the next tag, which must be a
 * parameters element, and assigns fields only after that element has been read. The Builder sets
 * fields on a private instance and build returns a copy of it.
 */
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A nexus of an analytic component id and module id, its parameterization and an id within the execution stream.
 */
public class StreamComponent implements ComponentId,FormatWriter<XMLStreamWriter>,FormatReader<XMLStreamReader>{

	protected String id;

	protected Parameters parameters = new Parameters();

	protected String componentId;

	protected String moduleId;
	
	protected boolean cacheOutput;

	public StreamComponent() {}

	/**
	 * Parameters is copied by reference, so the copy and the source share one Parameters object. A
	 * null source leaves the defaults: an empty Parameters, null ids and cacheOutput false.
	 */
	public StreamComponent(StreamComponent in){
		if(in != null){
			this.id = in.id;
			this.parameters = in.parameters;
			this.componentId = in.componentId;
			this.moduleId = in.moduleId;
			this.cacheOutput = in.cacheOutput;
		}
	}

	public String getId() {
		return id;
	}

	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public String getComponentId() {
		return componentId;
	}

	@Override
	public String getModuleId() {
		return moduleId;
	}

	public boolean cacheOutput() {
		return cacheOutput;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (cacheOutput ? 1231 : 1237);
		result = prime * result
				+ ((componentId == null) ? 0 : componentId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((moduleId == null) ? 0 : moduleId.hashCode());
		result = prime * result
				+ ((parameters == null) ? 0 : parameters.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof StreamComponent))
			return false;
		StreamComponent other = (StreamComponent) obj;
		if (cacheOutput != other.cacheOutput)
			return false;
		if (componentId == null) {
			if (other.componentId != null)
				return false;
		} else if (!componentId.equals(other.componentId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (moduleId == null) {
			if (other.moduleId != null)
				return false;
		} else if (!moduleId.equals(other.moduleId))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "StreamComponent [id=" + id + ", parameters=" + parameters
				+ ", componentId=" + componentId + ", moduleId=" + moduleId
				+ ", cacheOutput=" + cacheOutput + "]";
	}
	
	

	@Override
	public void write(XMLStreamWriter xmlWriter) {

		try {

			// Validating before the start element means a missing id fails before anything for
			// this component is written.
			validate();
			xmlWriter.writeStartElement("component");
			xmlWriter.writeAttribute("id", id);
			xmlWriter.writeAttribute("componentId", componentId);
			xmlWriter.writeAttribute("moduleId", moduleId);
			// The attribute is left out when false; read turns a missing attribute back into
			// false.
			if (cacheOutput) {
				xmlWriter.writeAttribute("cacheOutput", "true");
			}

			// A null parameters can only come from setParameters(null), and it fails here after
			// the start element and its attributes are already written.
			if (null != parameters) {
				parameters.write(xmlWriter);
			} else {
				throw new AFException(new LocMsg(Messages.AEQAF0104E,"component","parameters"));
			}
			xmlWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0102E,"component"),e);
		}
	}

	@Override
	public void read(XMLStreamReader reader) {
		
		try {
			// Attributes must be read while the reader is still on the component start element,
			// because nextTag moves past it.
			String fid = reader.getAttributeValue(null, "id");
			
			String fcomponentId = reader.getAttributeValue(null, "componentId");
			
			String fmoduleId = reader.getAttributeValue(null, "moduleId");

			String fcacheOutput = reader.getAttributeValue(null, "cacheOutput");

			reader.nextTag();

			// The match ignores case, so "parameters" and "PARAMETERS" are both accepted. If
			// params.read throws, this object keeps its previous values.
			if ("Parameters".equalsIgnoreCase(reader.getLocalName())) {
				Parameters params = new Parameters();
				params.read(reader);
				id = fid;
				componentId = fcomponentId;
				moduleId = fmoduleId;
				// Boolean.valueOf gives true only for "true" in any case; null or text such as
				// "yes" gives false.
				cacheOutput = Boolean.valueOf(fcacheOutput);
				parameters = params;
			}else {
				throw new AFException(new LocMsg(Messages.AEQAF0104E,"component","parameters"));
			}
			
			// Fields are already overwritten here, so a missing id attribute throws while this
			// object is left holding the incomplete values.
			validate();
		} catch (XMLStreamException e) {
			throw new AFException(new LocMsg(Messages.AEQAF0103E,"component"),e);
		}
	}
	
	
	/**
	 * Only the three ids are checked, in this order, so only the first missing one is reported.
	 */
	protected void validate() {
		if (null == id) {
			throw new AFException(new LocMsg(Messages.AEQAF0100E,"component","id"));
		}
		if (null == componentId) {
			throw new AFException(new LocMsg(Messages.AEQAF0100E,"component","componentId"));
		}
		if (null == moduleId) {
			throw new AFException(new LocMsg(Messages.AEQAF0100E,"component","moduleId"));
		}
	}

	
	/** 
	 * A Builder for StreamComponent 
	 */
	public static class Builder{
		
		private StreamComponent f = new StreamComponent();
		
		public Builder setId(String id) {
			f.id = id;
			return this;
		}

		public Builder setParameters(Parameters parameters) {
			f.parameters = parameters;
			return this;
		}

		public Builder setComponentId(String componentId) {
			f.componentId = componentId;
			return this;
		}

		public Builder setModuleId(String moduleId) {
			f.moduleId = moduleId;
			return this;
		}

		public Builder setCacheOutput(boolean cacheOutput) {
			f.cacheOutput = cacheOutput;
			return this;
		}
		
		/**
		 * Later setter calls on the builder do not change an already built component's fields,
		 * though both still share the same Parameters object.
		 */
		public StreamComponent build() {
			return new StreamComponent(f);
		}
	}

}
