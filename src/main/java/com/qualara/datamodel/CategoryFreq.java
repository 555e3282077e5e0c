/*
 * Holds one category name and an optional sum of frequency weights, and maps them to a Category
 * XML element. The name goes into a required category attribute and the sum into an optional
 * sumFreqWts attribute. validate rejects a null name, both before writing and after reading.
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
 * Defines the sumFreqWeights value for each category
 */
public class CategoryFreq implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	/**
	 * The unique string representing a category for a discrete variable
	 * NOTE: Case insensitive
	 *
	 */
	protected String category;
	/**
	 * The sum of frequency weights for a category
	 */
	protected Double sumFreqWts;

	public CategoryFreq(){};
	/**
	 * Reads c's fields with no null check, so a null argument throws NullPointerException.
	 */
	public CategoryFreq( CategoryFreq c ){
		this.category = c.category;
		this.sumFreqWts = c.sumFreqWts;
	}
	
	public String getCategory(){return category;}
	public Double getSumFreqWts(){ return sumFreqWts;}



	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try{
			// Validating before the start element is written means that a missing category throws
			// before any part of the element is output.
			validate();
			xmlwriter.writeStartElement( "Category");
			xmlwriter.writeAttribute( "category", category);
			XmlUtils.writeIfNotNull(xmlwriter, "sumFreqWts",sumFreqWts );
			xmlwriter.writeEndElement();
		} catch ( XMLStreamException ex){
			throw new DataModelException( new LocMsg( Messages.AEQJL0002E, "CategoryFreq"), ex );
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader) {
		// Acts only on a Category start element; on any other event or name it leaves the fields
		// unchanged. It never moves the reader. For category="A" with no sumFreqWts, category
		// becomes A and sumFreqWts stays null.
		if ( reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("Category")){
			try{
				category = reader.getAttributeValue( null, "category");
				String sumFreqWeights = reader.getAttributeValue(null, "sumFreqWts");
				// A non-numeric sumFreqWts makes parseDouble throw NumberFormatException. The
				// catch below wraps it, and it wraps the DataModelException from validate in the
				// same way.
				sumFreqWts = sumFreqWeights != null ? Double.parseDouble(sumFreqWeights) : null;
				validate();
			} catch ( Exception ex ){
				throw new DataModelException(new LocMsg( Messages.AEQJL0003E, "CategoryFreq" ), ex);
			}
		}
	}
	
	protected void validate(){
		if ( category == null ){
			throw new DataModelException( new LocMsg(Messages.AEQJL0004E, "CategoryFreq", "category"));
		}
	}
	
	@Override
	public String toString() {
		return "CategoryFreq [category=" + category + ", sumFreqWts="
				+ sumFreqWts + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result
				+ ((sumFreqWts == null) ? 0 : sumFreqWts.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CategoryFreq))
			return false;
		CategoryFreq other = (CategoryFreq) obj;
		if (category == null) {
			if (other.category != null)
				return false;
		} else if (!category.equals(other.category))
			return false;
		if (sumFreqWts == null) {
			if (other.sumFreqWts != null)
				return false;
		} else if (!sumFreqWts.equals(other.sumFreqWts))
			return false;
		return true;
	}

	public static class Builder{
		private CategoryFreq f;

		public Builder(){
			f = new CategoryFreq();
		}

		public Builder setCategory( String category ){
			f.category = category;
			return this;
		}

		public Builder setSumFreqWts( Double sumFreqWts ){
			f.sumFreqWts = sumFreqWts;
			return this;
		}

		/**
		 * Copies without validating, so a missing category shows up only when the object is
		 * written.
		 */
		public CategoryFreq build(){
			return new CategoryFreq( f );
		}
	}

}
