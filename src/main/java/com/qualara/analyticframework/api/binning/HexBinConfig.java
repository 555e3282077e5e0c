package com.qualara.analyticframework.api.binning;

import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.logging.CustomerLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

/**
 * The main hex bin configuration
 */
public class HexBinConfig
{
    /** Json field name */
    static public final String HEX_BIN_CONFIG = "hexBinConfig"; //SUPPRESS CHECKSTYLE lines less than 200 chars

    /** The config body x-axis field */
    private static final String BIN_CONFIG_X = "binConfigX";

   
    /** The config body y-axis field */
    private static final String BIN_CONFIG_Y = "binConfigY";

    /** The configured bins reference if output is requested */
    private static final String BINS = "bins";
    
    /** The x-axis hex binning specification */
    private HexBinSpec binSpecX;

    /** The y-axis hex binning specification */
    private HexBinSpec binSpecY;
    
    /** The list of bins that already exists */
    private HexBinList binList;
    
    /**
     * Constructor for a hex bin configuration
     * 
     * @param binSpecX The x axis bin specification
     * @param binSpecY the Y axis bin specification
     * @param binList the existing list of bins
     */
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY, HexBinList binList)
    {
      // Both axis specs are required; the bin list may be null and is then left out of the JSON
      // output.
      if(binSpecX == null || binSpecY == null)
      {
        throw new BinSettingException(new LocMsg(Messages.MISSING_HEX_BIN_SPEC));
      }
      this.binSpecX = binSpecX;
      this.binSpecY = binSpecY;
      this.binList = binList;
    }
    
    /**
     * Constructor for a hex bin configuration
     * 
     * @param binSpecX The x axis bin specification
     * @param binSpecY the Y axis bin specification
     */
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY)
    {
      // A config with no bin list.
      this(binSpecX, binSpecY, null);
    }
    
    /**
     * Calculate the bins based on the bin specification
     */
    public HexBinConfig buildHexBinList()
    {
      // Bins can be laid out only when both specs report a full definition.
      if(!binSpecX.isFullDefinition() || !binSpecY.isFullDefinition())
      {
        throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
      }
      
      // Each axis yields binCount + 2 positions, from -1 through binCount inclusive; counts of 3
      // and 2 give 5 * 4 = 20 bins. Any bin list this config already holds is not consulted.
      List<HexBin> bins = new LinkedList<>();
      
      //One bin for every position from -1 through the bin count on each axis
      for (int x = -1; x <= binSpecX.getBinCountValue(); x++)
      {
        for (int y = -1; y <= binSpecY.getBinCountValue(); y++)
        {
          bins.add(HexBinningUtils.getHexBin(binSpecX, binSpecY,  new HexBin.HexBinKey(x, y)));
        }
      }
      // The loops already emit x-major, y-minor order, the same order HexBinList sorts into.
      HexBinList newList = new HexBinList(bins);   
      // This config is left unchanged; the result shares its spec objects rather than copies of
      // them.
      return new HexBinConfig(getBinSpecX(), getBinSpecY(), newList);
    }
    
    /**
     * Get the X axis hex bin spec
     *
     * @return the binSpecX
     */
    public HexBinSpec getBinSpecX()
    {
       return binSpecX;
    }

    /**
     * Get the Y axis hex bin spec
     *
     * @return the binSpecY
     */
    public HexBinSpec getBinSpecY()
    {
       return binSpecY;
    }
    
    /**
     * Sets the X axis hex bin spec
     *
     * @param xSpec the binSpecX to set
     */
    private void setBinSpecX(HexBinSpec xSpec)
    {
       binSpecX = xSpec;
    }

    /**
     * Set the Y axis hex bin spec
     *
     * @param ySpec
     */
    private void setBinSpecY(HexBinSpec ySpec)
    {
       binSpecY = ySpec;
    }

    /**
     * Get the reference to an existing list of bins
     *
     * @return the binList
     */
    public HexBinList getBinList()
    {
       return binList;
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
      // The nested spec document is passed as an Object rather than a String, selecting the other
      // field overload; createHexBinConfig reads it back with getObject, so it has to land as a
      // nested object.
      writer.field(BIN_CONFIG_X, (Object) getBinSpecX().toJsonString(compact));
      writer.field(BIN_CONFIG_Y, (Object) getBinSpecY().toJsonString(compact));
      
      // Bins are written only when present; createHexBinConfig maps an absent bins entry back to a
      // null list.
      if(getBinList() != null)
      {
        writer.field(BINS, (Object) getBinList().toJsonString(compact));
      }
      
      writer.closeObject();
      return writer.toString();
    }

    /**
     * Create a hex bin config specification from a json document string
     * 
     * @param jsonString A JSON document string
     * 
     * 
     * @return A new hex bin configuration
     * @throws IOException An error reading the json document
     */
    public static HexBinConfig createHexBinConfig(String jsonString) throws IOException
    {
      JsonDeflater deflater = new JsonDeflater();
      
      return createHexBinConfig(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Create a hex bin configuration from a JSON object
     * 
     * @param jObject the JSON object containing the needed objects
     * 
     * @return the hex bin configuration
     */
    public static HexBinConfig createHexBinConfig(JObject jObject)
    {
      JObject binConfigX = jObject.getObject(BIN_CONFIG_X);
      JObject binConfigY = jObject.getObject(BIN_CONFIG_Y);
      
      // The x entry is checked first, so when both are absent only the x name is reported.
      if(binConfigX == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
      }
      else if(binConfigY == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
      }
      
      JArray bins = jObject.getArray(BINS);
      
      HexBinSpec xSpec = HexBinSpec.createHexBinSpec(binConfigX);
      HexBinSpec ySpec = HexBinSpec.createHexBinSpec(binConfigY);
      HexBinList binList = null;
      
      if(bins != null)
      {
        binList = HexBinList.createHexBinList(bins);       
      }
      
      return new HexBinConfig(xSpec, ySpec, binList);
    }

    
    /**
     * Create the expected parameter for hex binning configuration. Used for validation
     *
     * @return the expected parameter
     */
    public static ExpectParam createExpectParam()
    {
      // Only the two specs are described; bins take no part in this validation.
      ExpectParam binConfigX = new ExpectParam(BIN_CONFIG_X, HexBinSpec.createExpectParam());
      ExpectParam binConfigY = new ExpectParam(BIN_CONFIG_Y, HexBinSpec.createExpectParam());
      ExpectStructParam expectParm = new ExpectStructParam(binConfigX, binConfigY);

      return new ExpectParam(HEX_BIN_CONFIG, expectParm);
    }
    
    /**
     * Convert this object into an Analytic framework version
     * 
     * @return the returned binning spec
     */
    public Parameter toAFParameter()
    {
      // The bin list is not carried over, so a config rebuilt from this parameter always has a
      // null bin list.
      Parameter binConfigX = new Parameter(BIN_CONFIG_X, getBinSpecX().toAFParameter());
      Parameter binConfigY = new Parameter(BIN_CONFIG_Y, getBinSpecY().toAFParameter());

      StructParamValue structValue = new StructParamValue(binConfigX, binConfigY);

      return new Parameter(HEX_BIN_CONFIG, structValue);
    }
    
    /**
     * Create the new hex binning configuration object from an intermediate Analytic Framework parameter.
     * 
     * @param afParameter the hex bin specification parameter
     * @return the new hex bin configuration
     */
    public static HexBinConfig createHexBinConfig(Parameter afParameter)
    {
      StructParamValue structValue = afParameter.getValueAs(StructParamValue.class);

      Parameter binConfigXParm = structValue.get(BIN_CONFIG_X);
      Parameter binConfigYParm = structValue.get(BIN_CONFIG_Y);

      
      if(binConfigXParm == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
      }
      else if(binConfigYParm == null)
      {
        throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
      }

      // This path never sets a bin list.
      return new HexBinConfig(HexBinSpec.createHexBinSpec(binConfigXParm.getValueAs(StructParamValue.class)),
                              HexBinSpec.createHexBinSpec(binConfigYParm.getValueAs(StructParamValue.class)));
    }

    @Override
    public String toString()
    {
       return "HexBinConfig [binSpecX=" + binSpecX + ", binSpecY=" + binSpecY + ", binList=" + binList + "]";
    }

    /**
     * The bin list takes part in hashing and equality, so configs with identical specs but
     * different lists differ.
     */
    @Override
    public int hashCode()
    {
       final int prime = 31;
       int result = 1;
       result = prime * result + ((binList == null) ? 0 : binList.hashCode());
       result = prime * result + ((binSpecX == null) ? 0 : binSpecX.hashCode());
       result = prime * result + ((binSpecY == null) ? 0 : binSpecY.hashCode());
       return result;
    }

    @Override
    public boolean equals(Object obj)
    {
       if (this == obj) //NOSONAR - default implementation
         return true;
       if (obj == null)
         return false;
       if (getClass() != obj.getClass())
         return false;
       HexBinConfig other = (HexBinConfig) obj;
       if (binList == null)
       {
          if (other.binList != null)
            return false;
       }
       else if (!binList.equals(other.binList))
         return false;
       
       if (binSpecX == null)
       {
          if (other.binSpecX != null)
            return false;
       }
       else if (!binSpecX.equals(other.binSpecX))
         return false;
       
       if (binSpecY == null)
       {
          if (other.binSpecY != null)
            return false;
       }
       else if (!binSpecY.equals(other.binSpecY))
         return false;
       return true;
    }

    /**
     * Check if the binning definitions are valid
     *
     * @return true if both axis bin specifications are fully defined
     */
    public boolean isFullyDefined()
    {
      return getBinSpecX().isFullDefinition() && getBinSpecY().isFullDefinition();
    }

    /**
     * Check that the input and output fields and associate bins are valid
     * 
     * @param inputDataModel the input data model
     * @throws BinSettingException the hex binning exception
     */
    public void assertValid(DataModel inputDataModel)
    {
      // A null model skips every check, including the bin spec validity checks below.
      if(inputDataModel == null)
      {
        return;
      }
      
      String xInFieldName = binSpecX.getInField();
      String xOutFieldName = binSpecX.getOutField();
      String yInFieldName = binSpecY.getInField();
      String yOutFieldName = binSpecY.getOutField();
     
      // The two output names are compared before the model is consulted; one name for both outputs
      // would give augmentDataModel two fields with that name.
      if(xOutFieldName.equals(yOutFieldName))
      {
        throw new BinSettingException(new LocMsg(Messages.DUPLICATE_OUTPUTFIELDS_REQUESTED, xOutFieldName));
      }
      
      // Inputs must exist with a storage that can be binned numerically, and output names must not
      // clash with any existing field.
      assertInputField(inputDataModel, xInFieldName);
      assertInputField(inputDataModel, yInFieldName);
      assertUniqueFieldName(inputDataModel, xOutFieldName);
      assertUniqueFieldName(inputDataModel, yOutFieldName);
      
      HexBinSpec xSpec = getBinSpecX();
      HexBinSpec ySpec = getBinSpecY();
      
      // An invalid spec does not fail validation: it is logged as compact JSON and cleared in
      // place. Since buildHexBinList hands the same spec objects to the config it returns,
      // clearing here changes them for both.
      if(!xSpec.isValidBinSpec())
      {
        CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, xSpec.toJsonString(true)));
        xSpec.clearInvalidSpec();
        setBinSpecX(xSpec);
      }
      
      if(!ySpec.isValidBinSpec())
      {
        CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, ySpec.toJsonString(true)));
        ySpec.clearInvalidSpec();
        setBinSpecY(ySpec);
      }
    }

    /**
     * Check if field name is unique
     * 
     * @param inputDataModel the input data model
     * @param xOutFieldName the requested outField name
     */
    private void assertUniqueFieldName(DataModel inputDataModel, String xOutFieldName)
    {
      // Any existing field with this name, whatever its storage, counts as a clash.
      Field duplicateField = inputDataModel.getFields().getField(xOutFieldName);
      
      if(duplicateField != null)
      {
        throw new BinSettingException(new LocMsg(Messages.DUPLICATE_FIELD_NAME, xOutFieldName));
      }
    }

    /**
     * Check if field is valid input field
     * 
     * @param inputDataModel the input data model
     * @param inFieldName the requested inField name
     */
    private static void assertInputField(DataModel inputDataModel, String inFieldName)
    {
      Field inField = inputDataModel.getFields().getField(inFieldName);
      if(inField == null)
      {
        throw new BinSettingException(new LocMsg(Messages.MISSING_INPUT_FIELD, inFieldName));
      }
      
      Storage inStorage = inField.getStorage();
      
      //Ensure a storage type can be used for a numeric bin
      switch (inStorage)
      {
        case INT:
        case REAL:
        case DATE:
        case TIME:
        case TIMESTAMP:
          return;
        //$CASES-OMITTED$
        default:
          // Any other storage is rejected, with both the field name and the storage name in the
          // message.
          throw new BinSettingException(new LocMsg(Messages.INVALID_STORAGE_TYPE, inFieldName, inStorage.name()));
      }       
    }
    
    /**
     * Create a new data model with two integer fields which represent the x and y
     * hex bin coordinates.
     * 
     * @param inputDataModel The original data model
     * @return A new data model
     */
    public DataModel augmentDataModel(final DataModel inputDataModel)
    {
      // A null model gives a null result, matching the null handling in assertValid.
      if(inputDataModel == null)
      {
        return null;
      }
      
      // This method does not call assertValid, so name clashes are caught only if that ran first.
      // Summaries, formats and groups come from the input model's getters; only the field list is
      // rebuilt.
      return new DataModel()
      {
        {
          this.dataSummaries = inputDataModel.getDataSummaries();
          this.fieldFormats = inputDataModel.getFieldFormats();
          this.fieldGroups = inputDataModel.getFieldGroups();
          
          this.fields = new Fields()
          {
            {
              // Input fields keep their order, followed by the x output field and then the y
              // output field.
              for (Field f : inputDataModel.getFields())
              {
                addField(f);
              }
              
              final Field xField = new Field()
              {
                {
                  this.name = getBinSpecX().getOutField();
                  // Bin ids are nominal integers: they label grid positions rather than measure
                  // amounts.
                  this.measure = Measure.NOMINAL;
                  this.storage = Storage.INT;
                  this.role=Role.INPUT;
                }
              };
              
              final Field yField = new Field()
              {
                {
                  this.name = getBinSpecY().getOutField();
                  this.measure = Measure.NOMINAL;
                  this.storage = Storage.INT;
                  this.role=Role.INPUT;
                }
              };
              
              addField(xField);
              addField(yField);
            }
          };
        } 
      };
    }
}
