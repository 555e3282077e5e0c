/*
 * Holds the optional descriptive parts of a field (display labels, range or valid values, missing
 * values, value labels, format, model link, continuous or discrete statistics, and a geo element)
 * and moves them to and from StAX XML. write emits the parts that are set in one fixed order, and
 * read checks for child elements in that same order. After each part it consumes, read steps the
 * reader forward with nextTag. Instances are filled by read or through the nested Builder. The
 * copy constructor shares part objects rather than duplicating them.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * @see Field
 * Provides common variable fields between variable and system variable.
 * <p><b>XML Element:</b> accepts any of the following</p>
 * @see DisplayLabel
 * @see com.qualara.datamodel.Range
 * @see ValidValues
 * @see MissingValues
 * @see ValueLabels
 * @see FieldFormat
 * @see ModelField
 * @see ContinuousStatistics
 * @see DiscreteStatistics
 * @see GeoElement
 */
public class BaseFieldContent implements FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>{
	/** Contains a label for use in output views
	 * instead of a variable name, and/or a DisplayEditContext
	 * defining the display format to use when editing the DisplayLabel
	 * @see DisplayLabel
	 */
	protected List<DisplayLabel> displayLabels;
	/**
	 * Range of values used for visualization of continuous values (scale variables)
	 * <p><b>XML Element:</b> Range</p>
	 */
	protected Range range;
	/**
	 * Defines the list of valid values
	 * Used only with discrete variables
	 * @see com.qualara.datamodel.ValidValues
	 */
	protected ValidValues values;
	/**
	 * Defines a set of user-defined missing values. Applies to both Discrete and Continuous variables.
	 * @see com.qualara.datamodel.MissingValues
	 */
	protected MissingValues missingValues;
	/**
	 * Provides association between values of discrete variables and labels.
	 * The ValueLabels element is only specified for variables with ValueLabels.
	 * @see com.qualara.datamodel.ValueLabels
	 */
	protected ValueLabels valueLabels;
	/**
	 * Defines how discrete values are displayed
	 * @see FieldFormat
	 */
	protected FieldFormat fieldFormat;
	/**
	 * Specifies the relationship between the field and a field used to model data.
	 * @see ModelField
	 */
	protected ModelField modelField;
	/**
	 * Holds statistics information. Used only with continuous variables.
	 */
	protected ContinuousStatistics continuousStatistics;
	/**
	 * Holds statistics information. Used only for discrete variables.
	 */
	protected DiscreteStatistics discreteStatistics;
	
	/**
	 * OPTIONAL.
	 */
	protected GeoElement geoElement;
	
	public BaseFieldContent(){}
	/**
	 * Shallow copy: the new instance refers to the same display label list and the same part
	 * objects as c, so a change made to the shared list through one instance shows through the
	 * other. A null c gives an instance with every part null.
	 */
	public BaseFieldContent(BaseFieldContent c ){
		if ( c != null ){
			this.displayLabels = c.displayLabels;
			this.range = c.range;
			this.values = c.values;
			this.missingValues = c.missingValues;
			this.valueLabels = c.valueLabels;
			this.fieldFormat = c.fieldFormat;
			this.modelField = c.modelField;
			this.continuousStatistics = c.continuousStatistics;
			this.discreteStatistics = c.discreteStatistics;
			this.geoElement = c.geoElement;
		}


	}
	
	/**
	 * Getters return the stored references without copying, including the display label list
	 * itself, and any of them is null when that part was never set or read.
	 */
	public List<DisplayLabel> getDisplayLabels(){return displayLabels;}
	public Range getRange(){return range;}
	public ValidValues getValues(){return values;}
	public MissingValues getMissingValues(){return missingValues;}
	public ValueLabels getValueLabels(){return valueLabels;}
	public FieldFormat getFieldFormat(){return fieldFormat;}
	public ModelField getModelField(){return modelField;}
	public ContinuousStatistics getContinuousStatistics(){return continuousStatistics;}
	public DiscreteStatistics getDiscreteStatistics(){return discreteStatistics;}
	public GeoElement getGeoElement(){return geoElement;}
	
	/**
	 * Writes only the parts that are set, in the same order read checks for them. Any failure,
	 * including one thrown by a part's own write, is wrapped in a DataModelException naming this
	 * class.
	 */
	@Override
	public void write( XMLStreamWriter xmlwriter){
		try{
			// The null test sits in the loop condition, so a null list writes nothing, just as an
			// empty one does.
			for ( int i=0; displayLabels != null && i < displayLabels.size(); i++ ){
				displayLabels.get( i ).write( xmlwriter );				
			}	
			// Valid values and range are alternatives on output. When both are set, only values is
			// written and range is left out.
			if ( values != null ){
				XmlUtils.writeIfNotNull(xmlwriter, values );
			} else{
				XmlUtils.writeIfNotNull(xmlwriter, range );
			}
			
			XmlUtils.writeIfNotNull(xmlwriter, missingValues );
			XmlUtils.writeIfNotNull(xmlwriter, valueLabels );
			XmlUtils.writeIfNotNull(xmlwriter, fieldFormat );
			XmlUtils.writeIfNotNull(xmlwriter, modelField );
			// Only one statistics block is written. Continuous statistics win when set, and
			// discrete statistics are written only when continuous statistics are null.
			if ( continuousStatistics != null ){
				XmlUtils.writeIfNotNull(xmlwriter, continuousStatistics );
			} else {

				XmlUtils.writeIfNotNull(xmlwriter,  discreteStatistics );
			}

			if (geoElement != null){
				XmlUtils.writeIfNotNull(xmlwriter, geoElement);
			}

		} catch ( Exception e ){
			throw new DataModelException( new LocMsg( Messages.AEQJL0002E, "BaseFieldContent" ), e);
		}
		
	}

	/**
	 * Expects the reader to be on the first child tag of the field, because the name is tested
	 * before any move. Names are matched case-insensitively and only in write's order, so an
	 * element out of that order is not consumed here. A part whose element is absent keeps its
	 * current value. Only XMLStreamException is wrapped.
	 */
	@Override
	public void read( XMLStreamReader reader){
		try{
			// A fresh list replaces the old one only when at least one DisplayLabel is present.
			// Consecutive DisplayLabel siblings are then collected until a tag with another name
			// is reached.
			if ( reader.getLocalName().equalsIgnoreCase("DisplayLabel")){
				displayLabels = new ArrayList<DisplayLabel>();
				while ( reader.getLocalName().equalsIgnoreCase("DisplayLabel")){
					DisplayLabel dl = new DisplayLabel(  );
					dl.read( reader );
					displayLabels.add( dl );
					// Advances with nextTag so that the next name test looks at a later tag.
					reader.nextTag();
				}
			}
			// Range and Values are alternatives at this position. Whichever comes first is read,
			// and if the other one follows directly, it is not consumed by this method.
			if ( reader.getLocalName().equalsIgnoreCase( "Range")){
				Range r = new Range(  );
				r.read( reader );
				// Assigned only after read returns, so a read that throws leaves the range field
				// as it was; the parts below follow the same pattern.
				range = r;
				reader.nextTag();
			} else if ( reader.getLocalName().equalsIgnoreCase( "Values")){
				ValidValues _values = new ValidValues(); 
				_values.read( reader );
				this.values = _values;
				reader.nextTag();
			}

			if ( reader.getLocalName().equalsIgnoreCase( "MissingValues")){
				MissingValues _missingValues = new MissingValues();
				_missingValues.read( reader );
				this.missingValues = _missingValues;
				reader.nextTag();
				
			}

			if ( reader.getLocalName().equalsIgnoreCase("ValueLabels")){
				ValueLabels _valueLabels = new ValueLabels();
				_valueLabels.read( reader );
				this.valueLabels = _valueLabels;
				reader.nextTag();
				
			}
			
			if ( reader.getLocalName().equalsIgnoreCase("FieldFormat")){
				FieldFormat _fieldFormat = new FieldFormat();
				_fieldFormat.read( reader );
				fieldFormat = _fieldFormat;
				reader.nextTag();

			}
			
			if ( reader.getLocalName().equalsIgnoreCase("ModelField")){
				ModelField _modelField = new ModelField();
				_modelField.read( reader );
				modelField = _modelField;
				reader.nextTag();
			}
			
			// Continuous and discrete statistics are alternatives here, as in write. Only the
			// first of them found at this position is read.
			if ( reader.getLocalName().equalsIgnoreCase("ContinuousStatistics")){
				// Unlike the earlier parts, the new object is stored in the field before its read
				// runs.
				continuousStatistics = new ContinuousStatistics();
				continuousStatistics.read( reader );
				reader.nextTag();
			} else if ( reader.getLocalName().equalsIgnoreCase("DiscreteStatistics")){
				discreteStatistics = new DiscreteStatistics();
				discreteStatistics.read( reader );
				reader.nextTag();
			}

			// The geo part is matched by the element name Geo.
			if (reader.getLocalName().equalsIgnoreCase("Geo")) {
				geoElement = new GeoElement();
				geoElement.read(reader);
				reader.nextTag();
			}

		} catch ( XMLStreamException ex){
			throw new DataModelException(new LocMsg( Messages.AEQJL0003E, "BaseFieldContent"), ex);
		}
	}

	@Override
	public String toString() {
		return "BaseFieldContent [displayLabels=" + displayLabels + ", range="
				+ range + ", values=" + values + ", missingValues="
				+ missingValues + ", valueLabels=" + valueLabels
				+ ", fieldFormat=" + fieldFormat + ", modelField=" + modelField
				+ ", continuousStatistics=" + continuousStatistics
				+ ", discreteStatistics=" + discreteStatistics
				+ ", Geo=" + geoElement + "]";
	}

	/**
	 * Folds the ten parts together with the multiplier 31, using 0 for a null part. It covers the
	 * same fields equals compares, so equal instances get equal hashes. The display label list
	 * contributes a hash computed from its elements.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((continuousStatistics == null) ? 0 : continuousStatistics
						.hashCode());
		result = prime
				* result
				+ ((discreteStatistics == null) ? 0 : discreteStatistics
						.hashCode());
		result = prime * result
				+ ((displayLabels == null) ? 0 : displayLabels.hashCode());
		result = prime * result
				+ ((fieldFormat == null) ? 0 : fieldFormat.hashCode());
		result = prime * result
				+ ((missingValues == null) ? 0 : missingValues.hashCode());
		result = prime * result
				+ ((modelField == null) ? 0 : modelField.hashCode());
		result = prime * result + ((range == null) ? 0 : range.hashCode());
		result = prime * result
				+ ((valueLabels == null) ? 0 : valueLabels.hashCode());
		result = prime * result + ((values == null) ? 0 : values.hashCode());
		result = prime * result + ((geoElement == null) ? 0 : geoElement.hashCode());
		return result;
	}

	/**
	 * Compares the ten parts pairwise, treating two nulls as equal and otherwise deferring to each
	 * part's equals. The list comparison is element by element and in order. Because the test uses
	 * instanceof, a subclass instance can equal a plain one with the same parts.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BaseFieldContent))
			return false;
		BaseFieldContent other = (BaseFieldContent) obj;
		if (continuousStatistics == null) {
			if (other.continuousStatistics != null)
				return false;
		} else if (!continuousStatistics.equals(other.continuousStatistics))
			return false;
		if (discreteStatistics == null) {
			if (other.discreteStatistics != null)
				return false;
		} else if (!discreteStatistics.equals(other.discreteStatistics))
			return false;
		if (displayLabels == null) {
			if (other.displayLabels != null)
				return false;
		} else if (!displayLabels.equals(other.displayLabels))
			return false;
		if (fieldFormat == null) {

			if (other.fieldFormat != null)
				return false;
		} else if (!fieldFormat.equals(other.fieldFormat))
			return false;
		if (missingValues == null) {
			if (other.missingValues != null)
				return false;
		} else if (!missingValues.equals(other.missingValues))
			return false;
		if (modelField == null) {
			if (other.modelField != null)
				return false;
		} else if (!modelField.equals(other.modelField))
			return false;
		if (range == null) {
			if (other.range != null)
				return false;
		} else if (!range.equals(other.range))
			return false;
		if (valueLabels == null) {
			if (other.valueLabels != null)
				return false;
		} else if (!valueLabels.equals(other.valueLabels))
			return false;
		if (values == null) {
			if (other.values != null)
				return false;
		} else if (!values.equals(other.values))
			return false;

		if (geoElement == null) {
			if (other.geoElement != null)
				return false;
		} else if (!geoElement.equals(other.geoElement))
			return false;

		return true;
	}

	/**
	 * Collects parts on a private instance. Each setter stores the reference as given, with no
	 * checks, and returns the builder for chaining.
	 */
	public static class Builder {
		private BaseFieldContent b;

		public Builder(){
			b = new BaseFieldContent();
		}

		public Builder setDisplayLabels (List<DisplayLabel> displayLabels) {
			b.displayLabels = displayLabels;
			return this;
		}

		public Builder setRange (Range range) {
			b.range = range;
			return this;
		}

		public Builder setValues (ValidValues values) {
			b.values = values;
			return this;
		}

		public Builder setMissingValues (MissingValues missingValues) {
			b.missingValues = missingValues;
			return this;
		}

		public Builder setValueLabels (ValueLabels valueLabels) {
			b.valueLabels = valueLabels;
			return this;
		}

		public Builder setFieldFormat (FieldFormat fieldFormat) {
			b.fieldFormat = fieldFormat;
			return this;
		}

		public Builder setModelField (ModelField modelField) {
			b.modelField = modelField;
			return this;
		}

		public Builder setContinuousStatistics (ContinuousStatistics continuousStatistics) {
			b.continuousStatistics = continuousStatistics;
			return this;
		}

		public Builder setDiscreteStatistics (DiscreteStatistics discreteStatistics) {
			b.discreteStatistics = discreteStatistics;
			return this;
		}

		public Builder setGeoElement (GeoElement geoElement) {
			b.geoElement = geoElement;
			return this;
		}

		/**
		 * Returns a shallow copy, so later setter calls on this builder change only its own
		 * instance and not results already built. The part objects are still shared.
		 */
		public BaseFieldContent build() {
			return new BaseFieldContent( this.b);
		}
	}



}
