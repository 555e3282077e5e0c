/*
 * Describes how one axis is binned. The bin count, width, start and end are inherited from
 * SimpleBinDefinition, and this class adds the name of the input field read and the output field
 * written. It converts to and from JSON objects and analytic-framework struct parameters, in both
 * cases putting the two names next to the values that SimpleBinDefinition reads and writes.
 * Equality and hash cover all six values, so specs that differ only in a field name are distinct.
 * calculateBins derives a new spec from a data range while keeping both names.
 */
package com.ibm.spss.binning;

import com.qualara.analyticframework.api.binning.SimpleBinDefinition;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public class HexBinSpec extends SimpleBinDefinition
{
    private static final String IN_FIELD = "inField";
    private static final String OUT_FIELD = "outField";

    private String outField;
    private String inField;

    /**
     * The four bin values are boxed and may be null; the two-name constructor leaves all of them
     * null, giving a spec that carries only field names.
     */
    public HexBinSpec(String outField, String inField, Long binCount, Double binWidth, Double binStart, Double binEnd)
    {
        super(binCount, binWidth, binStart, binEnd);
        this.outField = outField;
        this.inField = inField;
    }
    
    public HexBinSpec(String outField, String inField){
        this(outField, inField, null,  null, null, null);
    }

    public HexBinSpec(String outFieldName, String inFieldName, SimpleBinDefinition binDefinition)
    {
        // Copies the four values out of another definition, which lets the factories and
        // calculateBins reuse SimpleBinDefinition parsing and calculation and then attach the
        // names.
        this(outFieldName, inFieldName, binDefinition.getBinCount(), binDefinition.getBinWidth(), binDefinition.getBinStart(), binDefinition.getBinEnd());
    }

    public String getOutField()
    {
        return outField;
    }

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
     * Converts the HexBinning Specification into a Json string
     * @param compact Whether to use compact formatting
     * @return the Json string representation of the HexBinSpec
     */
    public String toJsonString(boolean compact)
    {
        JsonWriter writer = new JsonWriter(compact);
        writer.openObject();
        writer.field(OUT_FIELD, getOutField());
        writer.field(IN_FIELD, getInField());
        // The inherited values are written into the same open object after the two names, giving
        // one flat JSON object.
        super.writeObject(writer);
        writer.closeObject();

        return writer.toString();
    }

    /**
     * Creates a HexBinSpec from a JSON string
     * @param jsonString the json representation of a HexBinSpec
     * @return a HexBinSpec instance
     * @throws IOException
     */
    public static SimpleBinDefinition createHexBinSpec(String jsonString) throws IOException
    {
        // The declared return type is SimpleBinDefinition, although the object built is a
        // HexBinSpec, so callers that need the field names must cast.
        JsonDeflater deflater = new JsonDeflater();
        return createHexBinSpec(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Creates a HexBinSpec from a JObject
     * @param jObject The JObject containing the JSON object representation of a HexBinSpec
     * @return a HexBinSpec instance
     */
    public static HexBinSpec createHexBinSpec(JObject jObject)
    {

    	String outFieldName = jObject.getString(OUT_FIELD);
        String inFieldName = jObject.getString(IN_FIELD);
        
        // Both names are mandatory and are checked output first, so when both are absent the error
        // names outField.
        if(outFieldName == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, OUT_FIELD));
        }
        if(inFieldName == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, IN_FIELD));
        }
        
        // Bin values are read from the same JSON object the names came from.
        return new HexBinSpec(outFieldName, inFieldName, SimpleBinDefinition.createSimpleBinDefinition(jObject));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // All six values feed the hash, the same ones equals compares, keeping the two consistent.
        result = prime * result + (binCount == null ? 0 : binCount.hashCode());
        result = prime * result + (binStart == null ? 0 : binStart.hashCode());
        result = prime * result + (binEnd == null ? 0 : binEnd.hashCode());
        result = prime * result + (binWidth == null ? 0 : binWidth.hashCode());
        result = prime * result + ((inField == null) ? 0 : inField.hashCode());
        result = prime * result + ((outField == null) ? 0 : outField.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HexBinSpec other = (HexBinSpec) obj;
        // Each value is compared with null treated as its own value: two specs with an unset width
        // match, but an unset width does not match any set width.
        if (binCount == null) {
            if (other.binCount != null) {
                return false;
            }
        } else if (!binCount.equals(other.binCount)) {
            return false;
        }
        if (binStart == null) {
            if (other.binStart != null) {
                return false;
            }
        } else if (!binStart.equals(other.binStart)) {
            return false;
        }
        if (binEnd == null) {
            if (other.binEnd != null) {
                return false;
            }
        } else if (!binEnd.equals(other.binEnd)) {
            return false;
        }
        if (binWidth == null) {
            if (other.binWidth != null) {
                return false;
            }
        } else if (!binWidth.equals(other.binWidth)) {
            return false;
        }
        if (inField == null) {
            if (other.inField != null) {
                return false;
            }
        } else if (!inField.equals(other.inField)) {
            return false;
        }
        if (outField == null) {
            if (other.outField != null) {
                return false;
            }
        } else if (!outField.equals(other.outField)) {
            return false;
        }
        return true;
    }
    
    public HexBinSpec calculateBins(double lowerBound, double upperBound, long recordCount) {
        // Returns a new spec carrying this spec's field names and the bin values computed for the
        // range from lowerBound to upperBound and the record count.
        SimpleBinDefinition simpleBinDef = SimpleBinDefinition.calculateBins(this, lowerBound, upperBound, recordCount);
        
        HexBinSpec bin_def = new HexBinSpec(getOutField(), getInField(), simpleBinDef.getBinCount(), simpleBinDef.getBinWidth(), simpleBinDef.getBinStart(), simpleBinDef.getBinEnd());

        return bin_def;
    }

    public static ExpectStructParam createExpectParam(){
    	// The field-name entries are appended after the inherited bin entries into a single flat
    	// struct.
    	ExpectParam outFieldParam = new ExpectParam(OUT_FIELD, new ExpectStringParam(), false);
    	ExpectParam inFieldParam = new ExpectParam(IN_FIELD, new ExpectStringParam(), false);
    	List<ExpectParam> expectList = SimpleBinDefinition.createAfExpectParamList();
    	expectList.add(outFieldParam);
    	expectList.add(inFieldParam);
    	ExpectStructParam expectParm = new ExpectStructParam(expectList.toArray(new ExpectParam[0]));
    	
    	return expectParm;
    	
    }
    
    public StructParamValue toAFParameter() {
    	// Starts from the inherited bin-value parameters and appends the two names, mirroring the
    	// layout that createExpectParam declares.
    	List<Parameter> paramList =  toAfParameterList();
    	paramList.add(new Parameter(OUT_FIELD, new StringParamValue(getOutField())));
    	paramList.add(new Parameter(IN_FIELD, new StringParamValue(getInField())));
       	return new StructParamValue(paramList);
    }
    
    public static HexBinSpec createHexBinSpec(StructParamValue parameterValue) {
    	// Reads the names as raw strings and hands the same struct to SimpleBinDefinition for the
    	// bin values.
    	String outField = parameterValue.get(OUT_FIELD).getValueAs(StringParamValue.class).getRawValue();
    	String inField = parameterValue.get(IN_FIELD).getValueAs(StringParamValue.class).getRawValue();
    	return new HexBinSpec(outField, inField, SimpleBinDefinition.createSimpleBinDefinition(parameterValue));
    }
}
