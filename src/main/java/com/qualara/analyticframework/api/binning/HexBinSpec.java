package com.qualara.analyticframework.api.binning;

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

/**
 * The hex bin specification
 */
public class HexBinSpec extends SimpleBinDefinition
{
    /** The key for the name of the field to be binned */
    private static final String IN_FIELD = "inField";

    /** The key for the new field name */
    private static final String OUT_FIELD = "outField";
    
    /** The numerical field name that will house the bin categories */
    private String outField;

    /** The name of the field to be binned */
    private String inField;
    
    /**
     * Constructor to create one-dimensional bin specification to be binned
     * 
     * @param outField the binned field name
     * @param inField the inField
     * @param binCount the specified binned count
     * @param binWidth the specified binned width
     * @param binStart the starting value
     * @param binEnd The ending value
     */
    public HexBinSpec(String outField, String inField, Long binCount, Double binWidth, Double binStart, Double binEnd)
    {
      // Any of the four bin values may be null; the field names are not checked here.
      super(binCount, binWidth, binStart, binEnd);
      this.outField = outField;
      this.inField = inField;   
    }
    
    /**
     * Constructor to create one-dimensional bin specification to be binned
     * 
     * @param outField the binned field name
     * @param inField the inField
     */
    public HexBinSpec(String outField, String inField)
    {
      // All four bin values start null.
      this(outField, inField, null, null, null, null);
    }
    
    /**
     * Constructor to create one-dimensional bin specification to be binned
     * 
     * @param outFieldName the binned field name
     * @param inFieldName the inField
     * @param binDefinition the simple bin definition
     */
    public HexBinSpec(String outFieldName, String inFieldName, SimpleBinDefinition binDefinition)
    {
      // Only the four values are taken from binDefinition, which must not be null.
      this(outFieldName, inFieldName, binDefinition.getBinCount(), binDefinition.getBinWidth(),  binDefinition.getBinStart(), binDefinition.getBinEnd());      
    }
    
    
    /**
     * Get the output field
     *
     * @return the outputField
     */
    public String getOutField()
    {
       return outField;
    }

    /**
     * Get the input field
     *
     * @return the inField
     */
    public String getInField()
    {
       return inField;
    }
    
    
    @Override
    public String toString()
    {
       return "HexBinSpec [outField=" + outField + ", inField=" + inField + ", binCount=" //NOSONAR
           + binCount + ", binWidth=" + binWidth + ", binStart=" + binStart + ", binEnd=" + binEnd + "]";
    }

  /**
   * Convert object to a json document
   * 
   * @param compact Use minimal whitespace if true
   * 
   * @return A json document string
   */
    public String toJsonString(boolean compact)
    {
      JsonWriter writer = new JsonWriter(compact);
      
      writer.openObject();
      // Field names are written before the base bin values; createHexBinSpec(JObject) reads all of
      // them from the same object.
      writer.field(OUT_FIELD, getOutField());
      writer.field(IN_FIELD, getInField());
      super.writeObject(writer);
      
      writer.closeObject();
      return writer.toString();
    }
    
    /**
     * Create a hex bin specification from a json document string
     * 
     * @param jsonString A JSON document string
     * 
     * 
     * @return A new binning spec
     * @throws IOException An error reading the json document
     */
    public static SimpleBinDefinition createHexBinSpec(String jsonString) throws IOException
    {
      // The declared return type is the base class, yet the object built is always a HexBinSpec; a
      // cast recovers the field names.
      JsonDeflater deflater = new JsonDeflater();
      
      return createHexBinSpec(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Create a hex bin specification from a JSON object
     * 
     * @param jObject the JSON object containing the needed objects
     * 
     * @return the hex bin specification
     */
    public static HexBinSpec createHexBinSpec(JObject jObject)
    {
      String outFieldName = jObject.getString(OUT_FIELD);
      String inFieldName = jObject.getString(IN_FIELD);
      
      // outField is checked first, so when both are absent only outField is reported.
      if(outFieldName == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, OUT_FIELD));
      }
      else if(inFieldName == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, IN_FIELD));
      }
      return new HexBinSpec(outFieldName,  inFieldName, SimpleBinDefinition.createSimpleBinDefinition(jObject));
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // All six values are hashed, matching equals, so two specs that differ only in a field name
      // are unequal.
      result = prime * result + ((binCount == null) ? 0 : binCount.hashCode()); //NOSONAR - conditional required here
      result = prime * result + ((binStart == null) ? 0 : binStart.hashCode()); //NOSONAR - conditional required here
      result = prime * result + ((binEnd == null) ? 0 : binEnd.hashCode()); //NOSONAR - conditional required here
      result = prime * result + ((binWidth == null) ? 0 : binWidth.hashCode()); //NOSONAR - conditional required here
      result = prime * result + ((inField == null) ? 0 : inField.hashCode()); //NOSONAR - conditional required here
      result = prime * result + ((outField == null) ? 0 : outField.hashCode()); //NOSONAR - conditional required here
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) //NOSONAR - default implementation
        return true;
      if (obj == null)
        return false;
      // Exact class match: a HexBinSpec never equals a plain SimpleBinDefinition with the same bin
      // values.
      if (getClass() != obj.getClass())
        return false;
      
      HexBinSpec other = (HexBinSpec) obj;
      
      if (binCount == null)
      {
        if (other.binCount != null)
          return false;
      }
      else if (!binCount.equals(other.binCount))
        return false;
      
      if (binStart == null)
      {
        if (other.binStart != null)
          return false;
      }
      else if (!binStart.equals(other.binStart))
        return false; 
      
      if(binEnd == null)
      {
        if (other.binEnd != null)
          return false;
      }
      else if (!binEnd.equals(other.binEnd))
        return false;
      
      if (binWidth == null)
      {
        if (other.binWidth != null)
          return false;
      }
      else if (!binWidth.equals(other.binWidth))
        return false;
      
      if (inField == null)
      {
        if (other.inField != null)
          return false;
      }
      else if (!inField.equals(other.inField))
        return false;
     
      if (outField == null)
      {
        if (other.outField != null)
          return false;
      }
      else if (!outField.equals(other.outField))
        return false;
      
      
      return true;
    }

    /**
     * Compute the missing binning information given what is known about the population
     * and the desired number of bins
     *
     * @param lowerBound the lower field population bound
     * @param upperBound the upper field population bound
     * @param recordCount the record count of the population
     * @return the altered bin specification
     */
    public HexBinSpec calculateBins(double lowerBound, double upperBound, long recordCount)
    {
      // This spec is not modified; the result is a new spec with the same field names and the
      // values computed from this one.
      SimpleBinDefinition simpleBinDef = SimpleBinDefinition.calculateBins(this, lowerBound, upperBound, recordCount);

      HexBinSpec bin_def = new HexBinSpec(getOutField(), getInField(), simpleBinDef.getBinCount(), simpleBinDef.getBinWidth(),  simpleBinDef.getBinStart(), simpleBinDef.getBinEnd() );

      return bin_def;
    }

    /**
     * Create the expected parameter for a hex bin specification. Used for validation
     * 
     * @return the expected struct that defines a hex bin specification
     */
    public static ExpectStructParam createExpectParam()
    {
      ExpectParam outFieldParam = new ExpectParam(OUT_FIELD, new ExpectStringParam(), false);
      ExpectParam inFieldParam = new ExpectParam(IN_FIELD, new ExpectStringParam(), false);
      List<ExpectParam> expectList = SimpleBinDefinition.createAfExpectParamList();

      // The list from createAfExpectParamList must be modifiable, since the two names are appended
      // to it.
      expectList.add(outFieldParam);
      expectList.add(inFieldParam);

      ExpectStructParam expectParm = new ExpectStructParam(expectList.toArray(new ExpectParam[0]));

      return expectParm;
    }
    /**
     * Convert this object into an Analytic framework version
     * 
     * @return the returned binning spec
     */
    public StructParamValue toAFParameter()
    {
      List<Parameter> paramList = super.toAfParameterList();

      // The same rule holds here: toAfParameterList must return a modifiable list.
      paramList.add(new Parameter(OUT_FIELD, new StringParamValue(getOutField())));
      paramList.add(new Parameter(IN_FIELD, new StringParamValue(getInField())));

      return new StructParamValue(paramList);
    }
    
    /**
     * Create the new bin specification object from a intermediate Analytic Framework parameter.
     * 
     * @param parameterValue the bin specification parameter
     * @return the new bin specification
     */
    public static HexBinSpec createHexBinSpec(StructParamValue parameterValue)
    {
      
      // Both names must be present: this path has no MISSING_PARAMETER check, unlike the JSON one.
      String outField = parameterValue.get(OUT_FIELD).getValueAs(StringParamValue.class).getRawValue();
      String inField = parameterValue.get(IN_FIELD).getValueAs(StringParamValue.class).getRawValue();
      
      return new HexBinSpec(outField, inField, SimpleBinDefinition.createSimpleBinDefinition(parameterValue));
    }
}
