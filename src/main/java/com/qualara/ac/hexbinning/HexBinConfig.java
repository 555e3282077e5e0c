/*
 * Holds the x and y hex bin specs plus an optional list of hex bins, and converts them to and from
 * JSON and framework Parameter structs. Construction rejects a null spec for either axis.
 * assertValid checks a spec against the input data model, and augmentDataModel describes the
 * output by appending two integer nominal fields, x first and then y. That is the same order in
 * which HexBinRecordIterator appends bin ids at the end of each record. buildHexBinList lists
 * every grid key and returns them in a new config rather than changing this one.
 */
package com.qualara.ac.hexbinning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.binning.BinSettingException;
import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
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

public class HexBinConfig {
    
    /**
     * Key of the struct parameter and also the name of the entry that HexBinComponent reads from
     * its container.
     */
    public static final String HEX_BIN_CONFIG = "hexBinConfig";
    
    private static final String BIN_CONFIG_X = "binConfigX";

    
    private static final String BIN_CONFIG_Y = "binConfigY";
    private static final String BINS = "bins";

    private HexBinSpec binSpecX;
    private HexBinSpec binSpecY;
    private HexBinList binList;
    
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY) {
        this(binSpecX, binSpecY, null);
    }
    
    /**
     * A null binList means no bins have been listed yet; toJsonString then leaves out the bins
     * key.
     */
    public HexBinConfig(HexBinSpec binSpecX, HexBinSpec binSpecY, HexBinList binList) {

        if ((binSpecX == null) || (binSpecY == null)) {
            throw new BinSettingException(new LocMsg(Messages.MISSING_HEX_BIN_SPEC));
        }

        this.binSpecX = binSpecX;
        this.binSpecY = binSpecY;
        this.binList = binList;
    }

    
    /**
     * Both specs must be fully defined. Each axis runs from -1 up to its bin count inclusive,
     * which gives (countX+2)*(countY+2) keys. For example, counts of 3 and 2 give 5*4 = 20 bins,
     * which HexBinList then sorts. The new config shares the same spec objects as this one.
     */
    public HexBinConfig buildHexBinList() {
        if (!binSpecX.isFullDefinition() || !binSpecY.isFullDefinition()) {
            throw new BinSettingException(new LocMsg(Messages.INCOMPLETE_HEX_BIN_SPEC));
        }

        List<HexBin> bins = new LinkedList<HexBin>();

        for (int x = -1; x <= binSpecX.getBinCountValue(); x++) {
            for (int y = -1; y <= binSpecY.getBinCountValue(); y++) {
                bins.add(HexBinningUtils.getHexBin(binSpecX, binSpecY, new HexBin.HexBinKey(x, y)));
            }
        }

        HexBinList newList = new HexBinList(bins);
        return new HexBinConfig(getBinSpecX(), getBinSpecY(), newList);
    }
    
    public HexBinSpec getBinSpecX() {
        return binSpecX;
    }

    public HexBinSpec getBinSpecY() {
        return binSpecY;
    }

    
    /**
     * These setters are private and are called only from assertValid after an invalid spec is
     * cleared.
     */
    private void setBinSpecX(HexBinSpec xSpec) {
        binSpecX = xSpec;
    }
    
    private void setBinSpecY(HexBinSpec ySpec) {
        binSpecY = ySpec;
    }
    
    public HexBinList getBinList() {
        return binList;
    }
    
    public String toJsonString(boolean compact)  {
        JsonWriter writer = new JsonWriter(compact);
        writer.openObject();
        writer.field(BIN_CONFIG_X, (Object) getBinSpecX().toJsonString(compact));
        writer.field(BIN_CONFIG_Y, (Object) getBinSpecY().toJsonString(compact));
        // The bins key is written only when a list exists, so createHexBinConfig(JObject) reads a
        // missing list back as null.
        if (getBinList()!=null) {
            writer.field(BINS, (Object) getBinList().toJsonString(compact));
        }
        writer.closeObject();
        return writer.toString();
        
    }
    
    /**
     * Parses the text into a JObject and hands it to the JObject overload; JSON read failures
     * surface as IOException.
     */
    public static HexBinConfig createHexBinConfig(String jsonString) throws IOException {
        JsonDeflater deflater = new JsonDeflater();
        return createHexBinConfig(deflater.deflateObject(new StringReader(jsonString))); 
    }
    
    /**
     * Both axis objects are required, and x is checked before y. A missing axis raises
     * MISSING_PARAMETER with that key, while bins is optional and stays null when absent.
     */
    public static HexBinConfig createHexBinConfig(JObject jObject) {
        JObject binConfigX = jObject.getObject(BIN_CONFIG_X);
        JObject binConfigY = jObject.getObject(BIN_CONFIG_Y);
        
        if (binConfigX == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
        }
        if (binConfigY == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
        }

        JArray bins = jObject.getArray(BINS); //this is optional

        HexBinSpec xSpec = HexBinSpec.createHexBinSpec(binConfigX);
        HexBinSpec ySpec = HexBinSpec.createHexBinSpec(binConfigY);
        
        HexBinList binList = null;
        if (bins!=null) {
            binList = HexBinList.createHexBinList(bins);
        }

        
        return new HexBinConfig(xSpec, ySpec, binList);
    }

    /**
     * The expected struct holds only the two axis specs; bins is not a declared parameter.
     */
    public static ExpectParam createExpectParam() {
        ExpectParam binConfigX = new ExpectParam(BIN_CONFIG_X, HexBinSpec.createExpectParam());
        ExpectParam binConfigY = new ExpectParam(BIN_CONFIG_Y, HexBinSpec.createExpectParam());
        ExpectStructParam expectParm = new ExpectStructParam(binConfigX, binConfigY);
        return new ExpectParam(HEX_BIN_CONFIG, expectParm);
    }
    
    /**
     * Mirrors createExpectParam, so the bin list is not carried; a round trip through
     * createHexBinConfig(Parameter) returns a config with a null list.
     */
    public Parameter toAFParameter() {
        Parameter binConfigX = new Parameter(BIN_CONFIG_X, getBinSpecX().toAFParameter());
        Parameter binConfigY = new Parameter(BIN_CONFIG_Y, getBinSpecY().toAFParameter());
        StructParamValue structValue = new StructParamValue(binConfigX, binConfigY);
        return new Parameter(HEX_BIN_CONFIG, structValue);
    }
    
    /**
     * Reads binConfigX and binConfigY as structs, raises MISSING_PARAMETER for whichever is absent
     * (x first), and builds a config with no bin list.
     */
    public static HexBinConfig createHexBinConfig(Parameter afParameter) {
        StructParamValue structValue = afParameter.getValueAs(StructParamValue.class);
        final Parameter binConfigXParm = structValue.get(BIN_CONFIG_X);
        final Parameter binConfigYParm = structValue.get(BIN_CONFIG_Y);
        
        if(binConfigXParm == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_X));
        }
        if(binConfigYParm == null) {
            throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, BIN_CONFIG_Y));
        }
        
        return new HexBinConfig(HexBinSpec.createHexBinSpec(binConfigXParm.getValueAs(StructParamValue.class)),
                HexBinSpec.createHexBinSpec(binConfigYParm.getValueAs(StructParamValue.class)));
    }


    @Override
    public String toString() {
        return "HexBinConfig [binSpecX=" + binSpecX + ", binSpecY=" + binSpecY + ", binList=" + binList + "]";
    }


    @Override
    public int hashCode() {
        // Folds the three fields with multiplier 31 and counts a null field as 0, using the same
        // fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((binList == null) ? 0 : binList.hashCode());
        result = prime * result + ((binSpecX == null) ? 0 : binSpecX.hashCode());
        result = prime * result + ((binSpecY == null) ? 0 : binSpecY.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HexBinConfig other = (HexBinConfig) obj;
        if (binList == null) {
            if (other.binList != null)
                return false;
        } else if (!binList.equals(other.binList))
            return false;
        if (binSpecX == null) {
            if (other.binSpecX != null)
                return false;
        } else if (!binSpecX.equals(other.binSpecX))
            return false;
        if (binSpecY == null) {
            if (other.binSpecY != null)
                return false;
        } else if (!binSpecY.equals(other.binSpecY))
            return false;
        return true;
    }


    public boolean isFullyDefined() {
        return getBinSpecX().isFullDefinition() && getBinSpecY().isFullDefinition();
    }

    /**
     * A null model is treated as valid and checked no further. Otherwise the checks run in this
     * order: the two out names must differ, both input fields must exist with an accepted storage
     * type, and neither out name may already be in the model. Only then are the specs checked, and
     * an invalid spec is only warned about and cleared, not rejected.
     */
    public void assertValid(DataModel inputDataModel) {
        if (inputDataModel == null) {
            return; //nothing to validate
        }//this is considered 'valid'
        
        String xInFieldName = binSpecX.getInField();
        String xOutFieldName = binSpecX.getOutField();
        
        String yInFieldName = binSpecY.getInField();
        String yOutFieldName = binSpecY.getOutField();
        
        // Equal out names for the two axes would give two appended output fields with the same
        // name.
        if (xOutFieldName.equals(yOutFieldName)) {
            throw new BinSettingException(new LocMsg(Messages.DUPLICATE_OUTPUTFIELDS_REQUESTED, xOutFieldName));
        }
                
        assertInputField(inputDataModel, xInFieldName);
        assertInputField(inputDataModel, yInFieldName);
        
        assertUniqueFieldName(inputDataModel, xOutFieldName);
        assertUniqueFieldName(inputDataModel, yOutFieldName);
        
        HexBinSpec xSpec = getBinSpecX();
        HexBinSpec ySpec = getBinSpecY();
        
        if(!xSpec.isValidBinSpec()) {
            // The warning records the spec as it was, before clearInvalidSpec changes that same
            // object, which is then stored back.
            CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, xSpec.toJsonString(true)));
            xSpec.clearInvalidSpec();
            setBinSpecX(xSpec);
        }
        
        if(!ySpec.isValidBinSpec()) {
            CustomerLog.warn(new LocMsg(Messages.INVALID_BIN_SPEC, ySpec.toJsonString(true)));
            ySpec.clearInvalidSpec();
            setBinSpecY(ySpec);
        }

    }

    /**
     * Throws when the requested output field name already exists in the input model; it is used
     * for both the x and the y out name.
     */
    private void assertUniqueFieldName(DataModel inputDataModel, String xOutFieldName) {
        Field duplicateField = inputDataModel.getFields().getField(xOutFieldName);
        if (duplicateField != null) {
            throw new BinSettingException(new LocMsg(Messages.DUPLICATE_FIELD_NAME, xOutFieldName));
        }
    }

    /**
     * Only INT, REAL, DATE, TIME and TIMESTAMP storage is accepted; any other storage is rejected
     * with its name, and a missing field is rejected before that.
     */
    private static void assertInputField(DataModel inputDataModel, String inFieldName) {
        Field inField = inputDataModel.getFields().getField(inFieldName);
        if (inField == null) {
            throw new BinSettingException(new LocMsg(Messages.MISSING_INPUT_FIELD, inFieldName));
        }
        
        Storage inStorage = inField.getStorage();
        
        switch (inStorage) {
            case INT:
            case REAL:
            case DATE:
            case TIME:
            case TIMESTAMP:
                return;
            default:
                throw new BinSettingException(new LocMsg(Messages.INVALID_STORAGE_TYPE, inFieldName, inStorage.name()));
        }
        
    }

    /**
     * A null model gives null. Otherwise an anonymous DataModel subclass is filled in through
     * instance initializers: summaries, formats and groups are taken from the input, and its
     * fields are copied in their existing order, followed by the x out field and then the y out
     * field.
     */
    public DataModel augmentDataModel(DataModel inputDataModel) {
        if (inputDataModel==null) {
            return null;
        }
        return new DataModel()
        {
            {
                dataSummaries = inputDataModel.getDataSummaries();
                fieldFormats = inputDataModel.getFieldFormats();
                fieldGroups = inputDataModel.getFieldGroups();
                fields = new Fields() {
                    {
                        // Keeping the input fields first and in order lets HexBinRecordIterator
                        // find input positions in this model that match the positions in the raw
                        // input records.
                        for (Field f : inputDataModel.getFields()) {
                            addField(f);
                        }
                        Field xField = new Field()
                        {
                            {
                                name = getBinSpecX().getOutField();
                                // Integer nominal, because the output values are the bin ids from
                                // the key's getXId and getYId.
                                measure = Measure.NOMINAL;
                                storage = Storage.INT;
                                role = Role.INPUT;
                            }
                        };
                        
                        Field yField = new Field()
                        {
                            {
                                name = getBinSpecY().getOutField();
                                measure = Measure.NOMINAL;
                                storage = Storage.INT;
                                role = Role.INPUT;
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
