package com.qualara.datamodel;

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

/**Java representation of the RecordCounts element of the DDI file format specification.
 <p>
 The number of valid cases component of the DDI Data File Section includes the combination of the total unweighted record counts, total
  weighted record count, total dropped record count, bad weight count, and the sum of the weights of the dropped cases by type.
 */
public class RecordCounts implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	
	/**The total unweighted count of records in the data file. The unweightedCount attribute is a number that indicates the number of records,
	 * before weighting, that are valid records in the data file.*/
	protected Double unweightedCounts;
	/**The total weighted count of records in the data file. The weightedCount attribute is a number that indicates the total number 
	 * of records, after weighting, that are valid records in the data file.*/
	protected Double weightedCount;
	/**The total unweighted count of records that were rejected from the data file. The droppedCount attribute is a number that
	 *  indicates the number of records rejected from the data file. This output refers to records whose record type code was 
	 *  invalid (e.g., the data entry error, the record type is not represented in the data definition statements, etc.), rather than values rejected
	 *   due to being out of range or invalid (along with warning messages and invalid data listings) or values flagged as user- or system-missing (
	 *   in either the weighted or unweighted reports). If weighting is applied, this report will be calculated using the unweighted record counts.
	 *    It might be in fact fractional, since the unweighted counts can be fractional, if weighted data are analyzed by weighted data processing software.
	 *  */
	protected Double droppedCount;
	
	//INCLUDE fields if a weight was applied
	/**The total unweighted count of records for which the warning “Case [n] Is Not Weighted Due to a Non-Positive or Missing Weight Value” occurred. 
	 * If weighting is applied, this will be a count of the unweighted number of records in which the case weight is unusable. This might be in fact fractional,
	 *  since the unweighted counts can be fractional, if weighted data are analyzed by weighted data processing software.*/
	protected Double badWeightCount;
	/**The sum of the weights of the records that were dropped from the data file. The weightedDroppedCount attribute is a number that indicates the total 
	 * number of records that were dropped from the data file, in the weighted sense (the impact on the data file when weighting is in effect). This output refers to
	 *  records whose record type code was invalid (e.g., the data entry error, the record type is not represented in the data definition statements, etc.), 
	 *  rather than values rejected due to being out of range or invalid (along with warning messages and invalid data listings) or values flagged as user- or system-missing
	 *   (in either the weighted or unweighted reports).  This might be in fact fractional, since the unweighted counts can be fractional, if weighted data are analyzed by 
	 *   weighted data processing software. This amount is equal to droppedCount in the unweighted sense if the records with invalid Record Type Codes have uniform weights.
	 *    If weighting is not applied, this amount is equal to the total number of records dropped.
	 * */
	protected Double weightedDroppedCount;
	

	/**No-arg constructor. Creates a new object with all fields initialized to `null`.*/
	public RecordCounts(){
		
	}
	
	/**Copy constructor.
	 * @param original - The object you want to create a clone of.*/
	public RecordCounts(RecordCounts original){
		// A null original leaves every field null, the same as the no-arg constructor, instead of
		// throwing.
		if (original == null) return;
		// All fields are immutable Double values, so copying the references is enough to keep the
		// copy independent of the original.
		this.unweightedCounts = original.unweightedCounts;
		this.weightedCount = original.weightedCount;
		this.droppedCount = original.droppedCount;
		this.badWeightCount = original.badWeightCount;
		this.weightedDroppedCount = original.weightedDroppedCount;
	}
	
	/**Takes the current RecordCounts object and combines it with another RecordCounts object A to create a new RecordCounts object B,
	 * in which the fields of B are set to the sum of both the current object and object A, as long as the fields of either the
	 * current object or object A are not null.
	 * @param A - The RecordCounts object A you are combining with the current object to create object B.
	 * @return The new RecordCounts object B that is the sum of both the current object and object A.*/
	public RecordCounts add(RecordCounts A){
		// Neither this object nor A is changed; the sum is always a new instance. A itself must
		// not be null, because its fields are read directly.
		RecordCounts B = new RecordCounts();
		// Each field is summed independently, so a field that is null on both sides stays null
		// while the other fields still add up.
		B.unweightedCounts = computeCount(this.unweightedCounts, A.unweightedCounts);
		B.weightedCount = computeCount(this.weightedCount, A.weightedCount);
		B.droppedCount = computeCount(this.droppedCount, A.droppedCount);
		B.badWeightCount = computeCount(this.badWeightCount, A.badWeightCount);
		B.weightedDroppedCount = computeCount(this.weightedDroppedCount, A.weightedDroppedCount);
		return B;
	}
	
	/**
	 * Treats null as "no value" rather than as zero. For example (null, null) gives null, (null,
	 * 2.0) gives 2.0, and (1.5, 2.0) gives 3.5. The result is null only when both inputs are null.
	 */
	private Double computeCount(Double n1, Double n2){
		Double n = null;
		if (n1 != null){
			n = n1;
		}
		if (n2 != null){
			if (n == null){
				n = n2;
			}
			else{
				// Adding with + unboxes both values and boxes the result. Plain double arithmetic
				// applies, so fractional weighted counts keep their fractions.
				n = n + n2;
			}
		}
		return n;
	}
	
	/**Returns the total unweighted count of records in the data file.
	 * @return The double value of the total unweighted count of records in the data file.*/
	public Double getUnweightedCounts() {
		return unweightedCounts;
	}
	
	/**Returns the total weighted count of records in the data file.
	 * @return The Double value of the total weighted count of records in the data file.*/
	public Double getWeightedCount() {
		return weightedCount;
	}

	/**Returns the total unweighted count of records that were rejected from the data file.
	 * @return The Double value of the total unweighted count of records that were rejected from the data file.*/
	public Double getDroppedCount() {
		return droppedCount;
	}
	
	/**Returns the total unweighted count of records for which the warning “Case [n] Is Not Weighted Due to a Non-Positive or Missing Weight Value” occurred. 
	 * If weighting is applied, this will be a count of the unweighted number of records in which the case weight is unusable.
	 * @return The Double value of the total unweighted count of records for which the warning “Case [n] Is Not Weighted Due to a Non-Positive or Missing Weight Value” occurred.*/
	public Double getBadWeightCount() {
		return badWeightCount;
	}	
	
	/**Returns the sum of the weights of the records that were dropped from the data file. 
	 * @return The Double value of the sum of the weights of the records that were dropped from the data file.*/
	public Double getWeightedDroppedCount() {
		return weightedDroppedCount;
	}

	/**Serializes the RecordCounts object to an XML string instance of itself. 
	 * @return An XML String instance of the RecordCounts object.*/
	public String toXmlString(){
		try {
			StringWriter sw = XmlUtils.newXMLStringWriter();
			XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
			// Errors from write are caught by the catch below and rethrown with the serialization
			// message, without a field-specific argument.
			this.write(xmlWriter);
			// The writer buffers; without a flush the string can come back empty.
			xmlWriter.flush();
			return sw.toString();					
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E), e);		    		   
		}			
	}

	/**Creates a RecordCounts object using an XML string representation of the RecordCounts object.
	 * @param xml - The XML string representation of the RecordCounts object.
	 * @return A RecordCounts object.*/
	public static RecordCounts fromXmlString(String xml){
		try {
			RecordCounts f = new RecordCounts();
			// DTDs and external entities are not resolved from the supplied XML
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Both properties are set on the factory before the reader is created, so they apply
			// to the parse of the supplied string.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader( new StringReader(xml)); 	        
			// Moves the reader to the first start tag. read returns without changing anything
			// unless the reader is on a RecordCounts start element.
			reader.nextTag();
			f.read(reader);
			return f;
		} catch (DataModelValidationException dmve) {
			throw dmve;
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0003E), e);		    		
		}					
	}	
	
	/**Serializes the object to XML using the supplied {@link javax.xml.stream.XMLStreamWriter}. 
	 * @param xmlwriter - The XMLStreamWriter used for serialization.*/
	@Override
	public void write(XMLStreamWriter xmlwriter)  {
		try{							
			// validate runs before the start element is written. If a required count is null, the
			// exception is raised before anything has been written.
			this.validate();		
			xmlwriter.writeStartElement("RecordCounts");
			
			// unweightedCount, weightedCount and droppedCount are required. validate guarantees
			// they are non-null here, so the Double.toString calls cannot receive null.
			xmlwriter.writeAttribute("unweightedCount", Double.toString(this.unweightedCounts));
			xmlwriter.writeAttribute("weightedCount", Double.toString(this.weightedCount));
			xmlwriter.writeAttribute("droppedCount", Double.toString(this.droppedCount));

			// The two weighting-related counts are optional and are written only when set.
			XmlUtils.writeIfNotNull(xmlwriter, "badWeightCount", this.badWeightCount);
			XmlUtils.writeIfNotNull(xmlwriter, "weightedDroppedCount", this.weightedDroppedCount);
			
			xmlwriter.writeEndElement();
			
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "RecordCounts"), e);
		}
			
	}

	/**Deserializes the object from XML using the supplied {@link javax.xml.stream.XMLStreamReader}. All
	 * non-repeating fields are set from the data extracted from the reader.
	 * @param reader - The XMLStreamReader used for deserialization.*/
	@Override
	public void read(XMLStreamReader reader) {
		// The element name is matched ignoring case. Any other current event leaves this object
		// unchanged and throws nothing.
		if (!reader.isStartElement() || !reader.getLocalName().equalsIgnoreCase("RecordCounts")) return;
		try {
			
			RecordCounts _recordCounts = XmlUtils.extractElement(reader, "RecordCounts", new XmlUtils.ElementBuilder<RecordCounts>(){	
				@Override
				public RecordCounts build(XMLStreamReader xmlReader) throws XMLStreamException {
					
					final String _unweightedCounts = xmlReader.getAttributeValue(null, "unweightedCount");
					final String _weightedCount = xmlReader.getAttributeValue(null, "weightedCount");
					final String _droppedCount = xmlReader.getAttributeValue(null, "droppedCount");
					final String _badWeightCount = xmlReader.getAttributeValue(null, "badWeightCount");
					final String _weightedDroppedCount = xmlReader.getAttributeValue(null, "weightedDroppedCount");

					// Each required attribute is checked before parsing, so a missing attribute
					// produces a message that names it. A present but non-numeric value fails in
					// Double.parseDouble instead, and the outer catch wraps that failure.
					if (_unweightedCounts == null) throw new DataModelException(new LocMsg(Messages.AEQJL0000E, "RecordCounts", "unweightedCount"));	
					if (_weightedCount == null) throw new DataModelException(new LocMsg(Messages.AEQJL0000E, "RecordCounts", "weightedCount"));
					if (_droppedCount == null) throw new DataModelException(new LocMsg(Messages.AEQJL0000E, "RecordCounts", "droppedCount"));
					
					// Double-brace initialization creates an anonymous subclass. Only its field
					// values are copied into this object below, so this object keeps its own
					// class.
					return new RecordCounts() {{
						this.unweightedCounts = Double.parseDouble(_unweightedCounts);
						this.weightedCount = Double.parseDouble(_weightedCount);
						this.droppedCount = Double.parseDouble(_droppedCount);
						this.badWeightCount = XmlUtils.valueOrNull(_badWeightCount, Double.class);
						this.weightedDroppedCount = XmlUtils.valueOrNull(_weightedDroppedCount, Double.class);
					}};
				}
				
			});
			
			// Fields are assigned only after the whole element has parsed, so a parse failure
			// leaves this object's previous values untouched.
			this.unweightedCounts = _recordCounts.unweightedCounts;
			this.weightedCount = _recordCounts.weightedCount;
			this.droppedCount = _recordCounts.droppedCount;
			this.badWeightCount = _recordCounts.badWeightCount;
			this.weightedDroppedCount = _recordCounts.weightedDroppedCount;
			
			// Validation runs again on the copied values, so read fails on the same null rules
			// that write enforces.
			this.validate();
		
		}catch (Exception e) {
			throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "RecordCounts"), e);
		}
	}

	/**Checks that the object's fields follow the DDI schema; throws an exception if they do not.*/
	protected void validate() throws DataModelException{
		// Only the three counts that write always emits are checked. badWeightCount and
		// weightedDroppedCount may be null.
		if (this.unweightedCounts == null) throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "RecordCounts", "unweightedCounts"));
		if (this.weightedCount == null) throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "RecordCounts", "weightedCount"));
		if (this.droppedCount == null) throw new DataModelException(new LocMsg(Messages.AEQJL0004E, "RecordCounts", "droppedCount"));
	}

	/**The Builder class used to build RecordCounts objects.*/
	public static class Builder{
		private RecordCounts f;

		/**No-arg constructor. Creates a new Builder object.*/
		public Builder(){
			// The builder keeps one working instance. The setters mutate it, and build hands out
			// copies of it.
			this.f = new RecordCounts();
		}		
		
		/**Sets the total unweighted count of records in the data file.
		 * @param unweightedCounts - The Double value, or null for no value, that you want to set as the unweighted count of records.
		 * @return The RecordCounts.Builder object.*/
		public Builder setUnweightedCounts(Double unweightedCounts) {this.f.unweightedCounts = unweightedCounts; return this;}
		
		/**Sets the total weighted count of records in the data file.
		 * @param weightedCount - The Double value, or null for no value, that you want to set as the weighted count of records.
		 * @return The RecordCounts.Builder object.*/
		public Builder setWeightedCount(Double weightedCount) {this.f.weightedCount = weightedCount; return this;}
		
		/**Sets the total unweighted count of records that were rejected from the data file.
		 * @param droppedCount - The Double value, or null for no value, that you want to set as the count of records rejected from the data file.
		 * @return The RecordCounts.Builder object.*/
		public Builder setDroppedCount(Double droppedCount) {this.f.droppedCount = droppedCount; return this;}
		
		/**Sets the total unweighted count of records for which the warning “Case [n] Is Not Weighted Due to a Non-Positive or Missing Weight Value” occurred..
		 * @param badWeightCount - The Double value, or null for no value, that you want to set as the bad weight count value.
		 * @return The RecordCounts.Builder object.*/
		public Builder setBadWeightCount(Double badWeightCount) {this.f.badWeightCount = badWeightCount; return this;}
		
		/**Sets the sum of the weights of the records that were dropped from the data file.
		 * @param weightedDroppedCount - The Double value, or null for no value, that you want to set the weighted drop count value.
		 * @return The RecordCounts.Builder object.*/
		public Builder setWeightedDroppedCount(Double weightedDroppedCount) {this.f.weightedDroppedCount = weightedDroppedCount; return this;}
		
		/**Creates a copy of the RecordCounts object that this Builder object is currently configured to create, using the copy
		 * constructor of RecordCounts.
		 * @return A deep copy of the RecordCounts object that the current Builder object was configured to create.*/
		public RecordCounts build(){return new RecordCounts(this.f);}
	}
	
	/**
	 * This is an instance field with the same constant value on every instance, so including it in
	 * equals and hashCode never makes two instances differ.
	 */
	private final String pattern = "RecordCounts requires a {1}.";

	@Override
	public String toString() {
		return "RecordCounts ["				
				+ "unweightedCounts=" + unweightedCounts + ", weightedCount=" + weightedCount + ", droppedCount=" + droppedCount 
				+ ", badWeightCount=" + badWeightCount + ", weightedDroppedCount=" + weightedDroppedCount 				
				+ ", pattern=" + pattern
				+ "]";			
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines all fields with the usual 31-multiplier scheme. It uses the same fields as
		// equals, so equal objects hash equally.
		result = prime * result + ((badWeightCount == null) ? 0 : badWeightCount.hashCode());
		result = prime * result + ((droppedCount == null) ? 0 : droppedCount.hashCode());
		result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
		result = prime * result + ((unweightedCounts == null) ? 0 : unweightedCounts.hashCode());
		result = prime * result + ((weightedCount == null) ? 0 : weightedCount.hashCode());
		result = prime * result + ((weightedDroppedCount == null) ? 0 : weightedDroppedCount.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof accepts subclasses, including the anonymous ones created during read.
		if (!(obj instanceof RecordCounts))
			return false;
		RecordCounts other = (RecordCounts) obj;
		// Double.equals compares bit patterns, so NaN equals NaN, while 0.0 and -0.0 are not
		// equal.
		if (badWeightCount == null) {
			if (other.badWeightCount != null)
				return false;
		} else if (!badWeightCount.equals(other.badWeightCount))
			return false;
		if (droppedCount == null) {
			if (other.droppedCount != null)
				return false;
		} else if (!droppedCount.equals(other.droppedCount))
			return false;
		if (pattern == null) {
			if (other.pattern != null)
				return false;
		} else if (!pattern.equals(other.pattern))
			return false;
		if (unweightedCounts == null) {
			if (other.unweightedCounts != null)
				return false;
		} else if (!unweightedCounts.equals(other.unweightedCounts))
			return false;
		if (weightedCount == null) {
			if (other.weightedCount != null)
				return false;
		} else if (!weightedCount.equals(other.weightedCount))
			return false;
		if (weightedDroppedCount == null) {
			if (other.weightedDroppedCount != null)
				return false;
		} else if (!weightedDroppedCount.equals(other.weightedDroppedCount))
			return false;
		return true;
	}
}
