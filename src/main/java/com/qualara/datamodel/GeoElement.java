package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.strings.StringUtils;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents geometric properties of a {@link Field} object in a {@link DataModel}
 * See {@link GeometryType} for supported geometries.
 */
public class GeoElement implements FormatReader<XMLStreamReader>, FormatWriter<XMLStreamWriter> { 
	
	/**
	 * The type of geometry.
	 * @see {@link GeometryType} for supported geometries.
	 */
	protected GeometryType type;
	
	/**
	 * Number of coordinates per tuple
	 */
	protected Integer coordinates;
	
	/**
	 * WKID (well-known i.d) of the spatial reference
	 */
	protected Integer wkid;
	
	/**
	 * CSname (coordinate system name) of the spatial reference
	 */
	protected String csname;
	
	/**
	 * Projection
	 */
	protected Boolean isProjected;
	
	/**
	 * Well-known text (WKT) of the spatial reference.
	 */
	protected String wkt;
	
	/**
	 * The envelope of the geometry
	 */
	protected GeoEnvelope envelope;
		
	/**
	 * Empty constructor for a {@link GeoElement} object
	 */
	public GeoElement() { }
	
	/**
	 * Copy constructor for a {@link GeoElement} object
	 */
	public GeoElement(GeoElement g) { 
		if (g != null) {
			this.type = g.type;
			this.coordinates = g.coordinates;
			this.wkid = g.wkid;
			this.csname = g.csname;
			this.isProjected = g.isProjected;
			this.wkt = g.wkt;
			this.envelope = g.envelope;
		}
	}
	
	/**
	 * Writes the xml <Geo /> element representation of this {@link GeoElement} object to the output stream
	 * @throws DataModelException error cause by validation or the mechanics of the write operation
	 */	
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {			
			// Validation happens before the start tag is written, so a failure leaves nothing
			// on the stream before the exception is thrown.
			validate();
			xmlwriter.writeStartElement("Geo");
			xmlwriter.writeAttribute("type", type.getValue());
			// Integer.toString unboxes here; validate() has already ensured coordinates is not
			// null.
			xmlwriter.writeAttribute("coordinates", Integer.toString(coordinates));
			
			// The spatial-reference attributes are written only as a group, matching validate():
			// with a wkid, both csname and isProjected are required; without one, all of them must
			// be absent.
			if (wkid != null) {
				xmlwriter.writeAttribute("wkid", Integer.toString(wkid));	
				xmlwriter.writeAttribute("csname", csname);			
				xmlwriter.writeAttribute("isProjected", Boolean.toString(isProjected));
				
				if (wkt != null) {
					xmlwriter.writeAttribute("wkt", wkt);
				}
			}
			
			XmlUtils.writeIfNotNull(xmlwriter, envelope);
			
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "Geo"), e);
		}		
	}

	/**
	 * Reads the xml <Geo /> element representation of this {@link GeoElement} object from the input stream
	 * 
	 * @throws DataModelException error cause by validation or the mechanics of the read operation
	 */
	@Override	
	public void read(XMLStreamReader xmlReader) {
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equalsIgnoreCase("Geo")) {
			try {				
				GeoElement _geoElement = XmlUtils.extractElement(xmlReader, "Geo", new XmlUtils.ElementBuilder<GeoElement>(){
					@Override
					public GeoElement build(XMLStreamReader xmlReader) throws XMLStreamException {
						final String _type = xmlReader.getAttributeValue(null, "type");
						final String _coordinates = xmlReader.getAttributeValue(null, "coordinates");
						final String _wkid = xmlReader.getAttributeValue(null, "wkid");
						final String _csname = xmlReader.getAttributeValue(null, "csname");
						final String _isProjected = xmlReader.getAttributeValue(null, "isProjected");
						final String _wkt = xmlReader.getAttributeValue(null, "wkt");						
						
						// This moves past the Geo start tag to the next tag, which is either an
						// optional GeoEnvelope or the Geo end tag.
						xmlReader.nextTag();
						
						// envelope can be optional, so just try to read it out
						GeoEnvelope _envelope = null;
						if (xmlReader.getLocalName().equalsIgnoreCase("GeoEnvelope")) {
						    _envelope = new GeoEnvelope();
							_envelope.read(xmlReader);					
							// Steps past the envelope so the reader again sits on the Geo end tag,
							// whether or not an envelope was present.
							xmlReader.nextTag();
						}
						
						final GeoEnvelope finalEnvelope = _envelope; //need finals
						
						return new GeoElement(){{											
							type = GeometryType.fromString(_type);
							coordinates = StringUtils.toInt(_coordinates);
							wkid = StringUtils.toInt(_wkid);	
							csname = _csname; 				
							// A missing isProjected attribute stays null rather than becoming
							// false, so validate() can tell an absent value from an explicit
							// false.
							isProjected = _isProjected != null? StringUtils.toBoolean(_isProjected) : null;					
							wkt = _wkt;
							envelope = finalEnvelope;
						}};						
					} 
				});
							
				type = _geoElement.type;
				coordinates =  _geoElement.coordinates;
				wkid = _geoElement.wkid;
				csname = _geoElement.csname;				
				isProjected = _geoElement.isProjected;					
				wkt = _geoElement.wkt;
				envelope = _geoElement.envelope;
				
				// Validation runs after the fields are assigned, so an invalid element is already
				// stored in this object when the exception is thrown.
				validate();
				
			} catch (Exception e) {
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "Geo"), e);			
			}			
		}
	}
		
	/**
	 * Get the {@link GeometryType}
	 * @return {@link GeometryType}
	 */
	public GeometryType getType() {
		return type;
	}

	/**
	 * Get the number of coordinates for each point in the geometry
	 * @return a number
	 */
	public Integer getCoordinates() {
		return coordinates;
	}

	/**
	 * Get WKID (well-known i.d) of the spatial reference
	 * @return a number descriptor, or null if this does not exist
	 */
	public Integer getWkid() {
		return wkid;
	}

	/**
	 * Get CSname of the spatial reference
	 * @return a string descriptor, or null if this does not exist
	 */
	public String getCsname() {
		return csname;
	}

	/**
	 * Get projection of the spatial reference
	 * @return a boolean descriptor, or null if this does not exist
	 */
	public Boolean getIsProjected() {
		return isProjected;
	}

	/**
	 * Get Well-known text of the spatial reference
	 * @return a string, or null if this does not exist
	 */
	public String getWkt() {
		return wkt;
	}
	
	/**
	 * Get the envelope of this geometry
	 * @return {@link GeoEnvelope} or null if <Geo .. /> does not have a <GeoEnvelope/> element
	 */
	public GeoEnvelope getEnvelope() {
		return this.envelope;
	}
	
	/**
	 * Set the envelope of this geometry
	 * @param {@link GeoEnvelope}
	 */
	public void setEnvelope(GeoEnvelope envelope) {
		this.envelope = envelope;
	}

	/**
	 * Rules: type and coordinates are always required. If wkid is set, csname and isProjected are
	 * required and wkt is optional. If wkid is absent, csname, isProjected and wkt must all be
	 * absent.
	 */
	protected void validate(){

		if (type == null){
			throw new DataModelException(new LocMsg(Messages.AEQJL0000E, "Geo", "type"));			
		}
		if (coordinates == null){
			throw new DataModelException(new LocMsg(Messages.AEQJL0000E, "Geo", "coordinates"));			
		}
		if (wkid != null) {
			if (csname == null){
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "Geo", "csname"));			
			}
			if (isProjected == null){
				throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "Geo", "isProjected"));			
			}
		} else {
			if (csname != null){
				throw new DataModelException(new LocMsg(Messages.AEQJL0009E, "csname"));			
			}
			if (isProjected != null){
				throw new DataModelException(new LocMsg(Messages.AEQJL0009E, "isProjected"));			
			}
			if (wkt != null){
				throw new DataModelException(new LocMsg(Messages.AEQJL0009E, "wkt"));
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof GeoElement))
			return false;
		GeoElement other = (GeoElement) obj;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (type != other.type)
			return false;
		if (coordinates == null) {
			if (other.coordinates != null)
				return false;
		} else if (!coordinates.equals(other.coordinates))
			return false;
		if (wkid == null) {
			if (other.wkid != null)
				return false;
		} else if (!wkid.equals(other.wkid))
			return false;
		if (csname == null) {
			if (other.csname != null)
				return false;
		} else if (!csname.equals(other.csname))
			return false;
		if (isProjected == null) {
			if (other.isProjected != null)
				return false;
		} else if (!isProjected.equals(other.isProjected))
			return false;
		if (wkt == null) {
			if (other.wkt != null)
				return false;
		} else if (!wkt.equals(other.wkt))
			return false;
		// envelope is not compared here or hashed, so two elements that differ only in envelope
		// are equal.
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ ((coordinates == null) ? 0 : coordinates.hashCode());
		result = prime * result + ((wkid == null) ? 0 : wkid.hashCode());
		result = prime * result + ((csname == null) ? 0 : csname.hashCode());
		result = prime * result
				+ ((isProjected == null) ? 0 : isProjected.hashCode());
		result = prime * result + ((wkt == null) ? 0 : wkt.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Geo [type=" + type + ", coordinates=" + coordinates
				+ ", wkid=" + wkid + ", csname=" + csname + ", isProjected="
				+ isProjected + ", wkt=" + wkt + "]";
	}
	
	public static class Builder {
		private GeoElement g;
		
		public Builder () { 
			g = new GeoElement();
		}
		
		public Builder setType(GeometryType type) {			
			g.type = type;
			return this;
		}
		
		public Builder setCoordinates(Integer coordinates) {
			g.coordinates = coordinates;
			return this;
		}
		
		public Builder setWkid(Integer wkid) {
			g.wkid = wkid;
			return this;
		}
		
		public Builder setCsname(String csname) {
			g.csname = csname;
			return this;
		}
		
		public Builder setIsProjected(Boolean isProjected) {
			g.isProjected = isProjected;
			return this;
		}
		
		public Builder setWkt(String wkt) {
			g.wkt = wkt;
			return this;
		}
		
		public Builder setEnvelope(GeoEnvelope envelope) {
			g.envelope = envelope;
			return this;
		}
			
		/**
		 * The builder does no validation; invalid combinations are caught only when the element is
		 * written.
		 */
		public GeoElement build() {
			return new GeoElement(g);
		}
	}
	
}
