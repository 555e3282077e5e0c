/*
 * Pairs an x-axis and a y-axis HexBinSpec, both required, with an optional sorted HexBinList of
 * bins, and carries them between JSON, analytic-framework Parameter structs and the input
 * DataModel. The JSON path keeps the bin list when one is present. The Parameter path
 * (createExpectParam, toAFParameter, createHexBinConfig(Parameter)) carries only the two specs, so
 * a config rebuilt from it has no bins. buildHexBinList needs both specs fully defined and returns
 * a new config holding the complete bin grid. assertValid checks field names and storage against
 * the input model, and augmentDataModel appends one integer output field per axis.
 */
package com.ibm.spss.binning;

import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.analyticframework.api.binning.HexBinningUtils;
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

public class HexBinConfig
{
    /**
     * Name of the top-level struct parameter, used both when declaring the expected parameter and
     * when building one from this config.
     */
    public static final String HEX_BIN_CONFIG = "hexBinConfig";
    private static final String BIN_CONFIG_X = "binConfigX";
    private static final String BIN_CONFIG_Y = "binConfigY";
    private static final String BINS = "bins";
   
    /**
     * Never null after construction; the constructor rejects a missing spec. Replaced only through
     * the private setters, which assertValid calls.
     */
    private HexBinSpec binSpecX, binSpecY;
    /**
     * Null until a grid has been built or parsed; toJsonString omits the bins key in that case.
     */
    private  HexBinList binList;

    /**
     * @param binSpecX
     * @param binSpecY
     * @param binList
     */
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY, HexBinList binList)
    {
        // Both axes must be present; a null spec fails here with a BinSettingException instead of
        // failing later in serialization or validation.
        if(binSpecX==null || binSpecY == null) {
            throw new BinSettingException(new LocMsg(Messages.MISSING_HEX_BIN_SPEC));
        }
        
        this.binSpecX = binSpecX;
        this.binSpecY = binSpecY;
        this.binList = binList;
    }

    
    /**
     * @param binSpecX
     * @param binSpecY
     */
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY)
    {
        this(binSpecX, binSpecY, null);
    }
    
    /**
     * Creates and returns a new {@link HexBinConfig} using the current {@link HexBinSpec} instances. This is result will contain a fully populated {@link HexBinList}
     * based on the current (assumed full) {@link HexBinSpec}s.
     *
     * @return
     */
    public HexBinConfig buildHexBinList() {
        
        // Bin counts and positions are needed for every grid cell, so a partial spec on either
        // axis is rejected before any bins are made.
        if(!binSpecX.isFullDefinition() || !binSpecY.isFullDefinition()) {
            throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
        }
        
        List<HexBin> bins = new LinkedList<HexBin>();
        
        // We want to add empty bins around the actual data bins
        for(int x = -1; x <= binSpecX.getBinCountValue(); x++) {
            for(int y = -1; y <= binSpecY.getBinCountValue(); y++) {
                // Each axis runs from -1 up to and including its bin count. With x and y bin
                // counts of 3 and 2 that gives 5 x 4 = 20 bins: the 3 x 2 data bins plus a one-bin
                // ring around them. HexBinningUtils computes each bin's center from the two specs
                // and the key.
                bins.add(HexBinningUtils.getHexBin(binSpecX, binSpecY, new HexBin.HexBinKey(x, y)));
            }
        }
        
        // The HexBinList constructor sorts the collected bins, so the loop order does not matter.
        HexBinList newList = new HexBinList(bins);
        
        // Returns a new config, and this one keeps its null or previous list. Both configs hold
        // the same two spec objects.
        return new HexBinConfig(this.getBinSpecX(), this.getBinSpecY(), newList);
    }

    public HexBinSpec getBinSpecX()
    {
        return binSpecX;
    }

    public HexBinSpec getBinSpecY()
    {
        return binSpecY;
    }
    
    /**
     * The only callers are in assertValid, after an invalid spec has been cleared.
     */
    private void setBinSpecX(HexBinSpec xSpec) {
        this.binSpecX = xSpec;
    }
    
    private void setBinSpecY(HexBinSpec ySpec) {
        this.binSpecY = ySpec;
    }
    
    public HexBinList getBinList()
    {
        return binList;
    }


    /**
     * Converts the HexBinConfig instance into a Json string
     * @param compact Whether to use compact formatting
     * @return the Json string representation of the HexBinConfig
     */
    public String toJsonString(boolean compact)
    {
        JsonWriter writer = new JsonWriter(compact);
        writer.openObject();
        // Each spec is serialized by its own toJsonString with the same compact flag, and stored
        // under the key that createHexBinConfig(JObject) reads back.
        writer.field(BIN_CONFIG_X, (Object) this.getBinSpecX().toJsonString(compact));
        writer.field(BIN_CONFIG_Y, (Object) this.getBinSpecY().toJsonString(compact));
        // Leaving out the bins key when there is no list makes parsing see a null array and
        // rebuild a config with a null list, so the round trip keeps that state.
        if(this.getBinList()!=null) {
            writer.field(BINS, (Object) this.getBinList().toJsonString(compact));
        }
        writer.closeObject();
        return writer.toString();
    }

    /**
     * Creates a HexBinConfig from a JSON string
     * @param jsonString the json representation of a HexBinConfig
     * @return a HexBinConfig instance
     * @throws IOException
     */
    public static HexBinConfig createHexBinConfig(String jsonString) throws IOException
    {
        JsonDeflater deflater = new JsonDeflater();
        return createHexBinConfig(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Creates a HexBinConfig from a JObject
     * @param jObject The JObject containing the JSON object representation of a HexBinConfig
     * @return a HexBinConfig instance
     */
    public static HexBinConfig createHexBinConfig(JObject jObject)
    {
        JObject binConfigX = jObject.getObject(BIN_CONFIG_X);
        JObject binConfigY = jObject.getObject(BIN_CONFIG_Y);
        
        // Each missing axis is reported by its key name, x before y, so when both are absent the
        // error names binConfigX.
        if(binConfigX == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
        }
        if(binConfigY == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
        }
        
        // Bins are optional; only a present array is turned into a HexBinList, which sorts it.
        JArray bins = jObject.getArray(BINS);
        
        HexBinSpec xSpec = HexBinSpec.createHexBinSpec(binConfigX);
        HexBinSpec ySpec = HexBinSpec.createHexBinSpec(binConfigY);
        HexBinList binList = null;
        
        if(bins != null) {
            binList = HexBinList.createHexBinList(bins);
        }
        
        return new HexBinConfig(xSpec, ySpec, binList);
}
    
    /**
     * Declares a struct with exactly the two nested spec structs. It has no bins entry, matching
     * what toAFParameter produces.
     */
    public static ExpectParam createExpectParam() {
        ExpectParam binConfigX = new ExpectParam(BIN_CONFIG_X, HexBinSpec.createExpectParam());
        ExpectParam binConfigY = new ExpectParam(BIN_CONFIG_Y, HexBinSpec.createExpectParam());
        ExpectStructParam expectParm = new ExpectStructParam(binConfigX, binConfigY);
        return new ExpectParam(HEX_BIN_CONFIG, expectParm);
    }

    /**
     * Only the specs go into the parameter; any built bin list is not carried, so a config read
     * back from it has a null list.
     */
    public Parameter toAFParameter() {
        Parameter binConfigX = new Parameter(BIN_CONFIG_X, this.getBinSpecX().toAFParameter());
        Parameter binConfigY = new Parameter(BIN_CONFIG_Y, this.getBinSpecY().toAFParameter());
        StructParamValue structValue = new StructParamValue(binConfigX,binConfigY);
        return new Parameter(HEX_BIN_CONFIG, structValue);        
    }
    
    public static HexBinConfig createHexBinConfig(Parameter afParameter) {
        // The two axis entries are looked up by name inside the struct, and a null lookup is
        // reported as a missing parameter before any spec is parsed.
        StructParamValue structValue = afParameter.getValueAs(StructParamValue.class);
        
        Parameter binConfigXParm = structValue.get(BIN_CONFIG_X);
        Parameter binConfigYParm = structValue.get(BIN_CONFIG_Y);
        
        if(binConfigXParm == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
        }
        if(binConfigYParm == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
        }
        
        // Uses the two-argument constructor, so the result never has a bin list.
        return new HexBinConfig(HexBinSpec.createHexBinSpec(binConfigXParm.getValueAs(StructParamValue.class)), 
                HexBinSpec.createHexBinSpec(binConfigYParm.getValueAs(StructParamValue.class)));        
    }

	@Override
	public String toString()
	{
		return "HexBinConfig [binSpecX=" + binSpecX + ", binSpecY=" + binSpecY + ", binList=" + binList + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// All three fields feed the hash, the same fields equals compares, so equal configs hash
		// alike.
		result = prime * result + ((binList == null) ? 0 : binList.hashCode());
		result = prime * result + ((binSpecX == null) ? 0 : binSpecX.hashCode());
		result = prime * result + ((binSpecY == null) ? 0 : binSpecY.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		HexBinConfig other = (HexBinConfig) obj;
		// The bin list takes part in equality, so the config returned by buildHexBinList is not
		// equal to the config it was built from.
		if (binList == null)
		{
			if (other.binList != null)
			{
				return false;
			}
		}
		else if (!binList.equals(other.binList))
		{
			return false;
		}
		if (binSpecX == null)
		{
			if (other.binSpecX != null)
			{
				return false;
			}
		}
		else if (!binSpecX.equals(other.binSpecX))
		{
			return false;
		}
		if (binSpecY == null)
		{
			if (other.binSpecY != null)
			{
				return false;
			}
		}
		else if (!binSpecY.equals(other.binSpecY))
		{
			return false;
		}
		return true;
	}
	
    /**
     * Returns if this bin config is fully defined - that is that both bin specs are fully defined 
     * @return
     */
    public boolean isFullyDefined() {
        // Unlike buildHexBinList, this only reports the state and throws nothing.
        return this.getBinSpecX().isFullDefinition() && this.getBinSpecY().isFullDefinition();
    }

    /**
     * Asserts that the current {@link HexBinConfig} produces a valid output {@link DataModel}.  Output field
     * cannot duplicate an existing field.
     *  
     * @param inputDataModel
     */
    public void assertValid(DataModel inputDataModel)
    {
    	
            // Without an input model every check is skipped, including the duplicate output-name
            // check and the spec repair below.
            if(inputDataModel==null) {
                    return;
            }
            String xInFieldName = binSpecX.getInField();
            String xOutFieldName = binSpecX .getOutField();
            String yInFieldName = binSpecY.getInField();
            String yOutFieldName = binSpecY.getOutField();

            
            // Two axes writing the same output name would collide in augmentDataModel, so this is
            // rejected before the model lookups.
            if(xOutFieldName.equals(yOutFieldName)) {
                throw new BinSettingException(new LocMsg(Messages.DUPLICATE_OUTPUTFIELDS_REQUESTED, xOutFieldName));
            }
            
            // Input fields must exist with numeric-like storage, and output names must not already
            // exist in the input model. The first failure throws and stops the rest.
            assertInputField(inputDataModel, xInFieldName);
            assertInputField(inputDataModel, yInFieldName);
            assertUniqueFieldName(inputDataModel, xOutFieldName);
            assertUniqueFieldName(inputDataModel, yOutFieldName);
           
            HexBinSpec xSpec = this.getBinSpecX();
            HexBinSpec ySpec = this.getBinSpecY();
            
            // An invalid spec is not rejected. Its compact JSON is logged as a warning before
            // clearInvalidSpec runs, so the log shows the values as they were.
            if(!xSpec.isValidBinSpec()) {
                CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, xSpec.toJsonString(true)));
                xSpec.clearInvalidSpec();
                this.setBinSpecX(xSpec);
            }
            if(!ySpec.isValidBinSpec()) {
                CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, ySpec.toJsonString(true)));
                ySpec.clearInvalidSpec();
                this.setBinSpecY(ySpec);
            }
    }

    private void assertUniqueFieldName(DataModel inputDataModel, String outFieldName)
    {
        // Any existing field with the requested output name counts as a clash, whatever its type.
        Field duplicateField = inputDataModel.getFields().getField(outFieldName);
        if(duplicateField !=null) {
            throw new BinSettingException(new LocMsg(Messages.DUPLICATE_FIELD_NAME, outFieldName));
        }
        
    }

    /**
     * Static because it reads only the model and the field name.
     */
    private static void assertInputField(DataModel inputDataModel, String field)
    {
        Field inField = inputDataModel.getFields().getField(field);                
        if(inField==null) {
            throw new BinSettingException(new LocMsg(Messages.MISSING_INPUT_FIELD, field));
        }
        
        // We only support numeric storage for binning.
        Storage inStorage = inField.getStorage();
        // Only INT, REAL, DATE, TIME and TIMESTAMP storages are accepted. Any other storage
        // throws, naming the field and its storage.
        switch (inStorage) {
        case INT:
        case REAL:
        case DATE:
        case TIME:
        case TIMESTAMP:
            break;
        default:
            throw new BinSettingException(new LocMsg(Messages.INVALID_STORAGE_TYPE, field, inStorage.name()));
        }
    }

    /**
     * Returns null for a null input. The output model reuses the input's summaries, formats and
     * groups, and lists the input fields in their order followed by the x and then the y output
     * field. It does not check for name clashes itself; assertValid does that.
     */
    public DataModel augmentDataModel(final DataModel inputDataModel)
    {
        if(inputDataModel == null) {
            return null;
        }
        
        DataModel dataModelOutput = new DataModel(){{

                dataSummaries = inputDataModel.getDataSummaries();
                fieldFormats = inputDataModel.getFieldFormats();
                fieldGroups = inputDataModel.getFieldGroups();
                
                fields = new Fields(){{
                    
                    // Add the input (copy) fields
                    for(Field f: inputDataModel.getFields()){
                        addField(f);
                    }
          
                    // Next add the new fields
                    Field xField = new Field(){{  
                        // HexBinConfig.this is needed to reach the enclosing config from inside
                        // the anonymous Field subclass.
                        name = HexBinConfig.this.getBinSpecX().getOutField(); 
                        // Bin ids are whole-number grid positions, so both output fields are
                        // declared as nominal integer fields with the INPUT role.
                        measure = Measure.NOMINAL; 
                        storage = Storage.INT;  
                        role = Role.INPUT; 
                    }};
                    
                    Field yField = new Field(){{     
                        name = HexBinConfig.this.getBinSpecY().getOutField(); 
                        measure = Measure.NOMINAL; 
                        storage = Storage.INT;   
                        role = Role.INPUT;
                    }};
                    
                    addField(xField);
                    addField(yField);
                }};
        }};
        
        return dataModelOutput;
    }
}
