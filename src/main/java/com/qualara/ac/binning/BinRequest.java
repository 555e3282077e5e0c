/*
 * Bundles one binning job: input and output field names plus a bin definition, algorithm settings,
 * or both, with at least one of the two required. The constructor and setBinDefinitions enforce
 * that rule by throwing ComponentException. Like BinDefinitions, a request converts to and from
 * JSON text and framework parameter structs, handing the nested parts to BinDefinitions and
 * BinningAlgorithmSettings. createExpectParam builds the matching schema from the same key
 * constants.
 */
package com.qualara.ac.binning;

import com.qualara.ac.binning.i18n.Messages;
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
import com.qualara.utilities.strings.StringUtils;

import java.io.IOException;
import java.io.StringReader;

public class BinRequest
{
    /**
     * Keys shared by the JSON form, the struct form and the schema; BIN_OPTIONS holds the
     * algorithm settings.
     */
    private final static String IN_FIELD = "inField";
    private final static String OUT_FIELD = "outField";
    private final static String BIN_DEFINITIONS = "binDefinition";
    private final static String BIN_OPTIONS = "binOptions";

    private String inputFieldName;
    private String outputFieldName;

    private BinDefinitions binDefinitions;
    private BinningAlgorithmSettings binSettings;
    
    /**
     * Fields are assigned before the checks, but a failed check throws, so no half-built request
     * escapes; both names must be non-null, though empty strings pass.
     */
    public BinRequest(String inputFieldName, String outputFieldName, BinDefinitions binDefinitions, BinningAlgorithmSettings binSettings)
    {
        this.inputFieldName = inputFieldName;
        this.outputFieldName = outputFieldName;
        this.binDefinitions = binDefinitions;
        this.binSettings = binSettings;

        if (this.inputFieldName == null || this.outputFieldName == null)
        {
            throw new ComponentException(new LocMsg(Messages.MISSING_FIELD_NAME));
        }
        
        // Either part alone is enough, and both may be given.
        if (this.binDefinitions == null && this.binSettings == null)
        {
            throw new ComponentException(new LocMsg(Messages.MISSING_BIN_DEF_OR_BIN_METHOD));
        }
    }
    
    public String getInputFieldName()
    {
        return inputFieldName;
    }

    public String getOutputFieldName()
    {
        return outputFieldName;
    }

    public BinDefinitions getBinDefinitions()
    {
        return binDefinitions;
    }

    public BinningAlgorithmSettings getBinSettings()
    {
        return binSettings;
    }

    @Override
    public String toString()
    {
        return "BinRequest [inputFieldName=" + inputFieldName + ", outputFieldName=" + outputFieldName
                + ", binDefinitions=" + binDefinitions + ", binSettings=" + binSettings + "]";
    }

    @Override
    public int hashCode()
    {
        // Every field takes part, including the nested definitions and settings, so two requests
        // match only when their bin setups are also equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((binDefinitions == null) ? 0 : binDefinitions.hashCode());
        result = prime * result + ((binSettings == null) ? 0 : binSettings.hashCode());
        result = prime * result + ((inputFieldName == null) ? 0 : inputFieldName.hashCode());
        result = prime * result + ((outputFieldName == null) ? 0 : outputFieldName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BinRequest other = (BinRequest)obj;
        if (binDefinitions == null)
        {
            if (other.binDefinitions != null)
                return false;
        }
        else if (!binDefinitions.equals(other.binDefinitions))
            return false;
        if (binSettings == null)
        {
            if (other.binSettings != null)
                return false;
        }
        else if (!binSettings.equals(other.binSettings))
            return false;
        if (inputFieldName == null)
        {
            if (other.inputFieldName != null)
                return false;
        }
        else if (!inputFieldName.equals(other.inputFieldName))
            return false;
        if (outputFieldName == null)
        {
            if (other.outputFieldName != null)
                return false;
        }
        else if (!outputFieldName.equals(other.outputFieldName))
            return false;
        return true;
    }

    public static BinRequest createBinRequest(String jsonString) throws IOException
    {
        JsonDeflater deflater = new JsonDeflater();
        // Parses the text into an object and reuses the JObject path, so the same checks apply.
        return createBinRequest(deflater.deflateObject(new StringReader(jsonString)));
    }

    public String toJsonString(boolean compact)
    {
        JsonWriter writer = new JsonWriter(compact);

        writer.openObject();
        
        writer.field(IN_FIELD, getInputFieldName());
        writer.field(OUT_FIELD, getOutputFieldName());
        
        // Missing parts are left out of the output, and createBinRequest reads them back as null.
        if (binDefinitions != null)
        {
            // The nested definition is first turned into its own text; the cast to Object selects
            // the writer's field overload that takes an Object.
            writer.field(BIN_DEFINITIONS, (Object) binDefinitions.toJsonString(compact));
        }
        
        if (binSettings != null)
        {
            writer.field(BIN_OPTIONS, (Object) binSettings.toJsonString(compact));
        }
        
        writer.closeObject();

        return writer.toString();
    }

    public static BinRequest createBinRequest(JObject jObject)
    {
        String inName = jObject.getString(IN_FIELD);
        String outName = jObject.getString(OUT_FIELD);
        
        // Only the output name is checked with StringUtils.containsCtrlChar, and only when
        // present; a missing name goes on to the constructor, which throws MISSING_FIELD_NAME
        // instead.
        if(outName != null && StringUtils.containsCtrlChar(outName))
        {
        	throw new ComponentException(new LocMsg(Messages.INVALID_ENCODING, OUT_FIELD));
        }
        
        JObject binObject = jObject.getObject(BIN_DEFINITIONS);
        JObject methodObject = jObject.getObject(BIN_OPTIONS);

        // Each nested object is optional here, and the constructor then rejects the request if
        // both are missing.
        BinDefinitions bins = binObject == null ? null : BinDefinitions.createBinDefinitionCollection(binObject);

        BinningAlgorithmSettings method = methodObject == null ? null : BinningAlgorithmSettings.createBinningAlgorithmSettings(methodObject);


        return new BinRequest(inName, outName, bins, method);
    }

    public static ExpectStructParam createExpectParam()
    {
        // The field names get false as the third argument and the two bin parts get true, matching
        // which members the readers treat as optional.
        ExpectParam inFieldParm = new ExpectParam(IN_FIELD, new ExpectStringParam(), false);
        ExpectParam outFieldParm = new ExpectParam(OUT_FIELD, new ExpectStringParam(), false);
        ExpectParam binDefsParm = new ExpectParam(BIN_DEFINITIONS, BinDefinitions.createExpectParam(), true);
        ExpectParam methodParm = new ExpectParam(BIN_OPTIONS, BinningAlgorithmSettings.createExpectParam(), true);
                                        
        return new ExpectStructParam(inFieldParm, outFieldParm, binDefsParm, methodParm);

    }
    
    public StructParamValue toStructParameterValue()
    {
        Parameter inFieldParm = new Parameter(IN_FIELD, new StringParamValue(getInputFieldName()));
        Parameter outFieldParm = new Parameter(OUT_FIELD, new StringParamValue(getOutputFieldName()));
        // Missing parts stay null and are passed to StructParamValue as null entries.
        Parameter binDefsParm = null;
        Parameter methodParm =  null;
        
        if (binDefinitions != null)
        {
            binDefsParm = new Parameter(BIN_DEFINITIONS, binDefinitions.toStructParameterValue());   
        }
        
        if (binSettings != null)
        {
            methodParm = new Parameter(BIN_OPTIONS, binSettings.toStructParameterValue());    
        }
        
        return new StructParamValue(inFieldParm, outFieldParm, binDefsParm, methodParm);
    
    }
    
    public static BinRequest createBinRequest(StructParamValue paramValue)
    {
        // The two field names are read without a null check, and the bin parts only when present.
        String inField = paramValue.get(IN_FIELD).getValueAs(StringParamValue.class).getValue();
        String outField = paramValue.get(OUT_FIELD).getValueAs(StringParamValue.class).getValue();
        
        BinDefinitions binDefs = null;
        BinningAlgorithmSettings algoSettings = null;
        
        Parameter binsParm = paramValue.get(BIN_DEFINITIONS);
        if (binsParm != null)
        {
            StructParamValue binDefsParm = binsParm.getValueAs(StructParamValue.class);
            binDefs = BinDefinitions.createBinDefinitions(binDefsParm);
        }
       
        Parameter methodParm = paramValue.get(BIN_OPTIONS);
        if (methodParm != null)
        {
            StructParamValue methodParmValue = methodParm.getValueAs(StructParamValue.class);
            algoSettings = BinningAlgorithmSettings.createBinningAlgorithmSettings(methodParmValue);
        }

        // Validation happens in the constructor, so a struct lacking both bin parts throws here.
        BinRequest binRequest = new BinRequest(inField, outField, binDefs, algoSettings);
        
        return binRequest;
    }

    public void setBinDefinitions(BinDefinitions newBinDefs)
    {
        // Null is accepted only while algorithm settings exist, which keeps at least one bin
        // source on the request.
        if (newBinDefs == null && binSettings == null)
        {
            throw new ComponentException(new LocMsg(Messages.MISSING_BIN_DEF_OR_BIN_METHOD));
        }
        this.binDefinitions = newBinDefs;
    }
}
