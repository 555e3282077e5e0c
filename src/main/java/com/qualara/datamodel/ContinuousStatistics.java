/*
 * Holds statistics for a continuous field and maps them to attributes of one ContinuousStatistics
 * XML element. The two weight sums are required; minimum, maximum, mean, variance and the integer
 * exactMinimum and exactMaximum are optional. validate requires both sums and runs before writing
 * and after reading. read builds a temporary instance through XmlUtils.extractElement and copies
 * its fields into this one. The nested Builder creates instances without validating.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Statistics of a continuous field.
 * Description of attributes:
 * <p><b>REQUIRED</b><p>
 * @see Builder#setSumFreqWts(Double)
 * @see Builder#setSumCompWts(Double)
 */
public class ContinuousStatistics implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	/**
	 * Sum of frequency weights. This value is used only for continuous fields.
	 *
	 */
	protected Double sumFreqWts;

	/**
	 * Sum of the weights written as sumCompWts. Required.
	 *
	 */
	protected Double sumCompWts;
	/**
	 * The minimum value
	 */
	protected Double minimum;
	/**
	 * The maximum value
	 */
	protected Double maximum;
	/**
	 * The mean value
	 */
	protected Double mean;
	/**
	 * The variance value
	 */
	protected Double variance;
	/**
		When a field contains these statistics, but has no excluded values, the exactMinimum and exactMaximum
		attributes are required.
	*/
	protected Integer exactMinimum;
	/**
		When a field contains these statistics, but has no excluded values, the exactMinimum and exactMaximum
		attributes are required.
	*/
	protected Integer exactMaximum;
	
	
	public ContinuousStatistics(){}
	/**
	 * Copies field by field. Double and Integer values cannot be changed, so the copy does not
	 * depend on c afterwards. A null c gives all-null fields.
	 */
	public ContinuousStatistics( ContinuousStatistics c ){
		if ( c != null ){
			this.sumFreqWts = c.sumFreqWts;
			this.sumCompWts = c.sumCompWts;
			this.minimum = c.minimum;
			this.maximum = c.maximum;
			this.mean = c.mean;
			this.variance = c.variance;
			this.exactMinimum = c.exactMinimum;
			this.exactMaximum = c.exactMaximum;	
		}

	}
	
	public Double getSumFreqWts(){return sumFreqWts;}
	public Double getSumCompWts(){return sumCompWts;}
	public Double getMinimum(){return minimum;}
	public Double getMaximum(){return maximum;}
	public Double getMean(){return mean;}
	public Double getVariance(){return variance;}
	public Integer getExactMinimum(){return exactMinimum;}
	public Integer getExactMaximum(){return exactMaximum;}

	
	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try{
			// Runs first because Double.toString below takes a primitive double. Unboxing a null
			// sum would otherwise throw NullPointerException instead of the DataModelException
			// from validate.
			validate();
			xmlwriter.writeStartElement( "ContinuousStatistics");
			xmlwriter.writeAttribute( "sumFreqWts", Double.toString(sumFreqWts));
			xmlwriter.writeAttribute("sumCompWts", Double.toString(sumCompWts));
			XmlUtils.writeIfNotNull(xmlwriter, "minimum", minimum);
			XmlUtils.writeIfNotNull(xmlwriter, "maximum", maximum);
			XmlUtils.writeIfNotNull(xmlwriter, "mean", mean);
			XmlUtils.writeIfNotNull(xmlwriter, "variance", variance);
			XmlUtils.writeIfNotNull(xmlwriter, "exactMinimum", exactMinimum);
			XmlUtils.writeIfNotNull(xmlwriter, "exactMaximum", exactMaximum);
			xmlwriter.writeEndElement();
		} catch ( XMLStreamException ex){
			throw new DataModelException( new LocMsg( Messages.AEQJL0002E, "ContinuousStatistic"), ex );
		}
	}


	/**
	 * Acts only when the reader is on a ContinuousStatistics start element; otherwise the fields
	 * stay unchanged.
	 */
	@Override
	public void read(XMLStreamReader reader) {
		if ( reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("ContinuousStatistics")){
			try{
				ContinuousStatistics _continuousStatistics = XmlUtils.extractElement(reader, "ContinuousStatistics",
						new XmlUtils.ElementBuilder<ContinuousStatistics>(){

					@Override
					public ContinuousStatistics build(final XMLStreamReader xmlReader)
							throws XMLStreamException {
				
								// Every attribute is taken while the reader is still on the start
								// element, because StAX gives attribute values only there. The
								// nextTag call after them moves past it.
								final String _sumFreqWts =xmlReader.getAttributeValue( null, "sumFreqWts");
								final String _sumCompWts=xmlReader.getAttributeValue(null, "sumCompWts");
								final String _minimum = xmlReader.getAttributeValue(null, "minimum");
								final String _maximum = xmlReader.getAttributeValue(null, "maximum");
								final String _mean = xmlReader.getAttributeValue(null, "mean");
								final String _variance = xmlReader.getAttributeValue(null, "variance");
								final String _exactMinimum = xmlReader.getAttributeValue(null, "exactMinimum");
								final String _exactMaximum = xmlReader.getAttributeValue(null, "exactMaximum");
								xmlReader.nextTag();
								
								// An anonymous subclass with an instance initializer fills the
								// protected fields, passing each string through
								// XmlUtils.valueOrNull with its target type. The object only
								// carries the values, which are copied into this below.
								return new ContinuousStatistics(){{
									this.sumFreqWts = XmlUtils.valueOrNull(_sumFreqWts, Double.class);
									this.sumCompWts = XmlUtils.valueOrNull(_sumCompWts, Double.class);
									this.minimum = XmlUtils.valueOrNull(_minimum, Double.class);
									this.maximum = XmlUtils.valueOrNull(_maximum, Double.class);
									this.mean = XmlUtils.valueOrNull(_mean, Double.class);
									this.variance = XmlUtils.valueOrNull(_variance, Double.class);
									this.exactMinimum = XmlUtils.valueOrNull(_exactMinimum, Integer.class);
									this.exactMaximum = XmlUtils.valueOrNull(_exactMaximum, Integer.class);
								}};
					}
				});
				// Each field is copied by hand into this instance. A field left out of this list
				// would keep its earlier value.
				this.sumFreqWts = _continuousStatistics.sumFreqWts;
				this.sumCompWts = _continuousStatistics.sumCompWts;
				this.minimum = _continuousStatistics.minimum;
				this.maximum = _continuousStatistics.maximum;
				this.mean = _continuousStatistics.mean;
				this.variance = _continuousStatistics.variance;
				this.exactMinimum = _continuousStatistics.exactMinimum;
				this.exactMaximum = _continuousStatistics.exactMaximum;
			} catch ( XMLStreamException ex ){
				throw new DataModelException( new LocMsg( Messages.AEQJL0003E, "ContinuousStatistic"), ex );
			}
		
			// Sits outside the try, so a missing sum is reported by its own DataModelException
			// rather than wrapped as a read error. For example, sumFreqWts="10" with no sumCompWts
			// fails here, naming sumCompWts.
			validate();
		}
	}
	/**
	 * sumCompWts is checked before sumFreqWts, so when both are missing the error names
	 * sumCompWts. The other six fields may be null.
	 */
	protected void validate(){
		if ( sumCompWts == null ){
			throw new  DataModelException( new LocMsg( Messages.AEQJL0004E, "ContinuousStatistic", "sumCompWts"));
		}
		if ( sumFreqWts == null ){
			throw new  DataModelException( new LocMsg( Messages.AEQJL0004E, "ContinuousStatistic", "sumFreqWts"));
		}
	}
	@Override
	public String toString() {
		return "ContinuousStatistics [sumFreqWts=" + sumFreqWts
				+ ", sumCompWts=" + sumCompWts + ", minimum=" + minimum
				+ ", maximum=" + maximum + ", mean=" + mean + ", variance="
				+ variance + ", exactMinimum=" + exactMinimum
				+ ", exactMaximum=" + exactMaximum + "]";
	}
	/**
	 * Folds all eight fields with the multiplier 31, using 0 for null. These are the same fields
	 * equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((exactMaximum == null) ? 0 : exactMaximum.hashCode());
		result = prime * result
				+ ((exactMinimum == null) ? 0 : exactMinimum.hashCode());
		result = prime * result + ((maximum == null) ? 0 : maximum.hashCode());
		result = prime * result + ((mean == null) ? 0 : mean.hashCode());
		result = prime * result + ((minimum == null) ? 0 : minimum.hashCode());
		result = prime * result
				+ ((sumCompWts == null) ? 0 : sumCompWts.hashCode());
		result = prime * result
				+ ((sumFreqWts == null) ? 0 : sumFreqWts.hashCode());
		result = prime * result
				+ ((variance == null) ? 0 : variance.hashCode());
		return result;
	}
	/**
	 * Compares the eight fields with Double and Integer equals. Double.equals compares bit
	 * patterns, so two NaN values count as equal while 0.0 and -0.0 do not.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ContinuousStatistics))
			return false;
		ContinuousStatistics other = (ContinuousStatistics) obj;
		if (exactMaximum == null) {
			if (other.exactMaximum != null)
				return false;
		} else if (!exactMaximum.equals(other.exactMaximum))
			return false;
		if (exactMinimum == null) {
			if (other.exactMinimum != null)
				return false;
		} else if (!exactMinimum.equals(other.exactMinimum))
			return false;
		if (maximum == null) {
			if (other.maximum != null)
				return false;
		} else if (!maximum.equals(other.maximum))
			return false;
		if (mean == null) {
			if (other.mean != null)
				return false;
		} else if (!mean.equals(other.mean))
			return false;
		if (minimum == null) {
			if (other.minimum != null)
				return false;
		} else if (!minimum.equals(other.minimum))
			return false;
		if (sumCompWts == null) {
			if (other.sumCompWts != null)
				return false;
		} else if (!sumCompWts.equals(other.sumCompWts))
			return false;
		if (sumFreqWts == null) {
			if (other.sumFreqWts != null)
				return false;
		} else if (!sumFreqWts.equals(other.sumFreqWts))
			return false;
		if (variance == null) {
			if (other.variance != null)
				return false;
		} else if (!variance.equals(other.variance))
			return false;
		return true;
	}

	/**
	 * Setters store values without checks. build copies through the copy constructor, so the
	 * builder can keep being used, and a built result may lack the required sums until it is
	 * written.
	 */
	public static class Builder{
		private ContinuousStatistics f;

		public Builder(){
			f = new ContinuousStatistics();
		}

		public Builder setSumFreqWts( Double sumFreqWts ){
			f.sumFreqWts = sumFreqWts;
			return this;
		}

		public Builder setSumCompWts( Double sumCompWts ){
			f.sumCompWts = sumCompWts;
			return this;
		}

		public Builder setMinimum( Double minimum ){
			f.minimum = minimum;
			return this;
		}

		public Builder setMaximum( Double maximum ){
			f.maximum = maximum;
			return this;
		}

		public Builder setMean( Double mean ){
			f.mean = mean;
			return this;
		}

		public Builder setVariance( Double variance ){
			f.variance = variance;
			return this;
		}

		public Builder setExactMinimum( Integer exactMinimum ){
			f.exactMinimum = exactMinimum;
			return this;
		}

		public Builder setExactMaximum( Integer exactMaximum ){
			f.exactMaximum = exactMaximum;
			return this;
		}

		public ContinuousStatistics build(){
			return new ContinuousStatistics(f);
		}
	}

}
