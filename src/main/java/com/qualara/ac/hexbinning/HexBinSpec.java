/*
 * Holds one hex-binning specification: an output field name and an input field name on top of the
 * bin count, width, start and end inherited from SimpleBinDefinition. It converts to and from a
 * JSON string, a JObject and a framework StructParamValue, and it builds the matching
 * expected-parameter description. All three forms use the same two key constants for the field
 * names and let the base class handle the bin values. calculateBins delegates the arithmetic to
 * the base class and rewraps the result, and equals and hashCode compare all six values.
 */
package com.qualara.ac.hexbinning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.binning.SimpleBinDefinition;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * a model class that describes how a AC Hex-Binning procedure should be run
 * 
 */
public class HexBinSpec extends SimpleBinDefinition
{
	/**
	 * These key names are shared by the JSON form, the struct parameter and the expected-parameter
	 * description, so all three read and write the same two entries.
	 */
	private static final String IN_FIELD = "inField";
	private static final String OUT_FIELD = "outField";

	private String outField;
	private String inField;

	/**
	 * Any bin value may be null; the two-argument constructor passes null for all four, and the
	 * bin-definition constructor copies them from another definition.
	 */
	public HexBinSpec(String outField, String inField, Long binCount, Double binWidth, Double binStart, Double binEnd)
	{
		super(binCount, binWidth, binStart, binEnd);
		this.outField = outField;
		this.inField = inField;
	}

	public HexBinSpec(String outField, String inField)
	{
		this(outField, inField, null, null, null, null);
	}

	public HexBinSpec(String outFieldName, String inFieldName, SimpleBinDefinition binDefinition)
	{
		// Reads the four bin values once from binDefinition, which must not be null; the new spec
		// keeps those values and holds no reference to binDefinition.
		this(outFieldName, inFieldName, binDefinition.getBinCount(), binDefinition.getBinWidth(), binDefinition.getBinStart(), binDefinition.getBinEnd());
	}

	/**
	 * get out field name
	 * 
	 * @return
	 */
	public String getOutField()
	{
		return outField;
	}

	/**
	 * get in field name
	 * 
	 * @return
	 */
	public String getInField()
	{
		return inField;
	}

	@Override
	public String toString()
	{
		return "HexBinSpec [outField=" + outField + ", inField=" + inField + ", binCount=" + binCount + ", binWidth=" + binWidth + ", binStart=" + binStart + ", binEnd=" + binEnd + "]";
	}

	/**
	 * get a json representation of the hex spec
	 * 
	 * @param compact
	 * @return
	 */
	public String toJsonString(boolean compact)
	{
		// The compact flag goes to the writer unchanged.
		JsonWriter writer = new JsonWriter(compact);
		writer.openObject();

		writer.field(HexBinSpec.OUT_FIELD, getOutField());
		writer.field(HexBinSpec.IN_FIELD, getInField());

		// The base class writes its bin entries into the object that is still open, so closeObject
		// must come after this call.
		super.writeObject(writer);

		writer.closeObject();
		return writer.toString();
	}

	/**
	 * create a HexBinSpec from a json string
	 * 
	 * @param jsonString
	 * @return
	 * @throws IOException
	 */
	public static SimpleBinDefinition createHexBinSpec(String jsonString) throws IOException
	{
		JsonDeflater deflater = new JsonDeflater();
		// Parses the text into a JObject and delegates to the JObject overload; the result is a
		// HexBinSpec even though the declared type is the base class, so callers that need the
		// field names must cast.
		return HexBinSpec.createHexBinSpec(deflater.deflateObject(new StringReader(jsonString)));
	}

	/**
	 * create a HexBinSpec from a json object; both field names are required
	 * 
	 * @param jObject
	 * @return
	 */
	public static HexBinSpec createHexBinSpec(JObject jObject)
	{
		String outFieldName = jObject.getString(HexBinSpec.OUT_FIELD);
		String inFieldName = jObject.getString(HexBinSpec.IN_FIELD);
		// Both names are read before either is checked, and outField is checked first, so when
		// both are missing the error names outField.
		if (outFieldName == null)
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, HexBinSpec.OUT_FIELD));
		if (inFieldName == null)
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, HexBinSpec.IN_FIELD));

		// The base class parses the bin values from the same JObject, and they are copied in
		// through the bin-definition constructor.
		return new HexBinSpec(outFieldName, inFieldName, SimpleBinDefinition.createSimpleBinDefinition(jObject));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same six values that equals compares, with null contributing 0, so equal specs
		// give equal hashes.
		result = prime * result + ((binCount == null) ? 0 : binCount.hashCode());
		result = prime * result + ((binStart == null) ? 0 : binStart.hashCode());
		result = prime * result + ((binEnd == null) ? 0 : binEnd.hashCode());
		result = prime * result + ((binWidth == null) ? 0 : binWidth.hashCode());
		result = prime * result + ((inField == null) ? 0 : inField.hashCode());
		result = prime * result + ((outField == null) ? 0 : outField.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The check uses getClass rather than instanceof, so an instance of a subclass never
		// equals a plain HexBinSpec, even with identical values.
		if (getClass() != obj.getClass())
			return false;
		HexBinSpec other = (HexBinSpec) obj;
		// Each of the six values matches when both sides are null or when equals holds; a null on
		// only one side makes the specs unequal.
		if (binCount == null)
		{
			if (other.binCount != null)
				return false;
		} else if (!binCount.equals(other.binCount))
			return false;
		if (binStart == null)
		{
			if (other.binStart != null)
				return false;
		} else if (!binStart.equals(other.binStart))
			return false;
		if (binEnd == null)
		{
			if (other.binEnd != null)
				return false;
		} else if (!binEnd.equals(other.binEnd))
			return false;
		if (binWidth == null)
		{
			if (other.binWidth != null)
				return false;
		} else if (!binWidth.equals(other.binWidth))
			return false;
		if (inField == null)
		{
			if (other.inField != null)
				return false;
		} else if (!inField.equals(other.inField))
			return false;
		if (outField == null)
		{
			if (other.outField != null)
				return false;
		} else if (!outField.equals(other.outField))
			return false;
		return true;
	}

	/**
	 * return a HexBinSpec containing all bin definitions that specified in this
	 * with the missing parameters populated according to the provided bounds
	 * and record count.
	 * 
	 * @param lowerBound
	 * @param upperBound
	 * @param recordCount
	 * @return
	 */
	public HexBinSpec calculateBins(double lowerBound, double upperBound, long recordCount)
	{
		// The base calculation returns a plain SimpleBinDefinition, so its four bin values are
		// copied into a new spec that keeps this spec's two field names.
		SimpleBinDefinition simpleBinDef = SimpleBinDefinition.calculateBins(this, lowerBound, upperBound, recordCount);
		HexBinSpec bin_def = new HexBinSpec(this.getOutField(), this.getInField(), simpleBinDef.getBinCount(), simpleBinDef.getBinWidth(), simpleBinDef.getBinStart(), simpleBinDef.getBinEnd());
		return bin_def;
	}

	/**
	 * create the expect parameter describe the hex bin parameters
	 * 
	 * @return
	 */
	public static ExpectStructParam createExpectParam()
	{
		// The two field-name entries are appended after the base class's bin entries in the list
		// that becomes the struct description.
		ExpectParam outFieldParam = new ExpectParam(HexBinSpec.OUT_FIELD, new ExpectStringParam(), false);
		ExpectParam inFieldParam = new ExpectParam(HexBinSpec.IN_FIELD, new ExpectStringParam(), false);
		List<ExpectParam> expectList = SimpleBinDefinition.createAfExpectParamList();
		expectList.add(outFieldParam);
		expectList.add(inFieldParam);
		ExpectStructParam expectParm = new ExpectStructParam(expectList.toArray(new ExpectParam[0]));

		return expectParm;
	}

	/**
	 * return the hex spec as af structParamValue
	 * 
	 * @return
	 */
	public StructParamValue toAFParameter()
	{
		// Keeps the same order as createExpectParam: base bin parameters first, then outField and
		// inField.
		List<Parameter> paramList = toAfParameterList();
		paramList.add(new Parameter(HexBinSpec.OUT_FIELD, new StringParamValue(getOutField())));
		paramList.add(new Parameter(HexBinSpec.IN_FIELD, new StringParamValue(getInField())));

		return new StructParamValue(paramList);

	}

	/**
	 * create the hex spec from af structParamValue
	 * 
	 * @param parameterValue
	 * @return
	 */
	public static HexBinSpec createHexBinSpec(StructParamValue parameterValue)
	{
		// Each name is read as the raw value of a StringParamValue, and the base parser reads the
		// bin values from the same struct.
		String outField = parameterValue.get(HexBinSpec.OUT_FIELD).getValueAs(StringParamValue.class).getRawValue();
		String inField = parameterValue.get(HexBinSpec.IN_FIELD).getValueAs(StringParamValue.class).getRawValue();
		return new HexBinSpec(outField, inField, SimpleBinDefinition.createSimpleBinDefinition(parameterValue));
	}

}
